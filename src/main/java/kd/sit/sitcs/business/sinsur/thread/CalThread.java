/*
 * Computes social insurance details for one data package on a worker thread. It copies the
 * caller's request context into the thread, records that thread's trace id in a list it shares
 * with the caller, and hands the package, insured period and welfare type ids to a
 * SocialDetailService with a fresh result package. setTraceIds and setCacheSaveKey must be called
 * before run, because run adds to the trace id list and passes the cache key on to the service.
 */
package kd.sit.sitcs.business.sinsur.thread;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitcs.business.sinsur.cal.entity.DataPackage;
import kd.sit.sitcs.business.sinsur.cal.entity.ResultPackage;
import kd.sit.sitcs.business.sinsur.cal.service.BaseCalService;
import kd.sit.sitcs.business.sinsur.cal.service.SocialDetailService;

public class CalThread implements Runnable {

    private RequestContext context;

    private DataPackage dataPackage;

    private DynamicObject insuredPeriodDy;

    private Set<Long> welfareTypeIdSet;

    private String cacheSaveKey;

    private List<String> traceIds;


    public CalThread(DataPackage dataPackage, DynamicObject insuredPeriodDy, RequestContext context, Set<Long> welfareTypeIdSet) {
        this.context = context;
        this.dataPackage = dataPackage;
        this.insuredPeriodDy = insuredPeriodDy;
        this.welfareTypeIdSet = welfareTypeIdSet;
    }

    @Override
    public void run() {
        // Done first so that the trace id read next, and the service's work, run under the
        // caller's context.
        RequestContext.copyAndSet(this.context);
        traceIds.add(RequestContext.get().getTraceId());
        ResultPackage resultPackage = new ResultPackage();
        BaseCalService socialDetailService = new SocialDetailService(this.dataPackage, resultPackage, this.insuredPeriodDy, this.welfareTypeIdSet);
        socialDetailService.setCacheSaveKey(cacheSaveKey);
        socialDetailService.handleData();
    }

    public void setCacheSaveKey(String cacheSaveKey) {
        this.cacheSaveKey = cacheSaveKey;
    }

    public void setTraceIds(List<String> traceIds) {
        this.traceIds = traceIds;
    }
}
