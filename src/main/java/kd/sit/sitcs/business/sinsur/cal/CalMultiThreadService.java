/*
 * Runs the social insurance calculation for one cached batch in parallel. cal takes a non-blocking
 * distributed lock whose key is the class simple name followed by the batch id, then calls
 * calData. calData reads the serialized batch from the app cache named by the record id, splits
 * its insured file ids into chunks of SPLITSIZE and runs one CalThread per chunk on the shared
 * social calculation pool. A CountDownLatch with one count per chunk lets the caller wait up to
 * 120 minutes. The batch entry is removed from the cache only when every chunk finished in time.
 */
package kd.sit.sitcs.business.sinsur.cal;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;
import kd.sit.sitbp.common.entity.social.CalTaskBatchDTO;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitcs.business.sinsur.cal.entity.DataPackage;
import kd.sit.sitcs.business.sinsur.thread.CalThread;

/**
 * 社保的计算服务
 */
public class CalMultiThreadService {

    private static final Log log = LogFactory.getLog(CalMultiThreadService.class);
    // 手动拆分每个线程处理的数量
    private static final int SPLITSIZE = 500;
    /**
     * Names the app cache that holds the serialized batch and the welfare type set; it is also
     * copied into every chunk's DataPackage.
     */
    private String recordId;

    /**
     * Key of the serialized batch inside that cache, and suffix of the lock key, so concurrent
     * calls for different batches do not block each other.
     */
    private String batchId;

    public CalMultiThreadService(String recordId, String batchId) {
        this.recordId = recordId;
        this.batchId = batchId;
    }

    /**
     * 加锁后进行多线程计算
     */
    public void cal() {
        String lockKey = CalMultiThreadService.class.getSimpleName() + batchId;
        boolean valid = true;
        try (DLock lock = DLock.create(lockKey)) {
            try {
                // tryLock does not wait: if the lock for this batch is already held, the call
                // returns without calculating anything.
                valid = lock.tryLock();
                if (valid) {
                    this.calData();
                }
            } finally {
                // unlock runs only when tryLock returned true, and it runs even if calData throws.
                if (valid) {
                    lock.unlock();
                }
            }
        }

    }

    public void calData(){
        IAppCache appCache = AppCache.get(recordId);
        String calTaskBatchSerialize = appCache.get(batchId, String.class);
        // A missing or empty entry means there is nothing to calculate, for example because an
        // earlier successful run removed it at the end of calData.
        if (calTaskBatchSerialize == null || HRStringUtils.isEmpty(calTaskBatchSerialize)) {
            return;
        }
        CalTaskBatchDTO calTaskBatch = (CalTaskBatchDTO) SerializationUtils.deSerializeFromBase64(calTaskBatchSerialize);

        log.info("CalMultiThreadService.cal: recordId is {}, calTaskBatch is {}, and number of file is {}", recordId, calTaskBatch.toString(), calTaskBatch.getInsuredFileIdDetailMap().size());

        DynamicObject insuredPeriodDy = HRBaseServiceHelper.create("sitbs_sinsurperiod").loadSingle(calTaskBatch.getInsuredPeriodId());
        Map<Long, CalSocialDetailDTO> insuredFileIdDetailMap = calTaskBatch.getInsuredFileIdDetailMap();
        // The set is cached per social task, so every batch of the same task reads the same
        // welfare type ids; a null or empty set is passed to the threads unchanged.
        Set<Long> welfareTypeIdSet = appCache.get(MessageFormat.format("welfareTypeIdSet_{0}", calTaskBatch.getSocialTaskId()), Set.class);
        if (!CollectionUtils.isEmpty(welfareTypeIdSet)){
            // 缓存反序列化后可能是Integer，统一转换为Long
            Set<Long> newWelfareTypeIdSet = new HashSet<>(welfareTypeIdSet.size());
            for (Object welfareTypeId : welfareTypeIdSet) {
                if (welfareTypeId instanceof Integer) {
                    newWelfareTypeIdSet.add(((Integer) welfareTypeId).longValue());
                } else {
                    // Any element that is neither Integer nor Long fails this cast; this happens
                    // before the try below, so the exception leaves calData and only the lock
                    // release in cal runs.
                    newWelfareTypeIdSet.add((Long) welfareTypeId);
                }
            }
            welfareTypeIdSet = newWelfareTypeIdSet;
        }
        log.info("计算输入总数 : {}", insuredFileIdDetailMap.size());
        List<Long> insuredFileIdList = new ArrayList<>(insuredFileIdDetailMap.keySet());

        try {

            List<List<Long>> split = SITListUtil.split(insuredFileIdList, SPLITSIZE);
            List<String> cacheSaveKeys = new ArrayList<>(split.size());
            // A copy-on-write list because every CalThread of this call receives the same list and
            // may append to it from a pool thread while others do the same.
            List<String> traceIds = new CopyOnWriteArrayList<>();
            // One count per chunk; with no file ids there are no chunks, await returns true at
            // once and the batch entry is removed.
            CountDownLatch countDownLatch = new CountDownLatch(split.size());
            //开始分割计算
            for (List<Long> insuredFileIdSplit : split) {
                //交给线程池计算
                Map<Long, CalSocialDetailDTO> splitVersionMap = new HashMap<>(insuredFileIdSplit.size());

                // Each chunk gets its own map holding only its ids, so no two threads share a
                // detail map.
                for (Long insuredFileId : insuredFileIdSplit) {
                    CalSocialDetailDTO calSocialDetailDTO = insuredFileIdDetailMap.get(insuredFileId);
                    splitVersionMap.put(insuredFileId, calSocialDetailDTO);
                }

                // A random key per chunk, handed to the thread and logged after the wait, so each
                // chunk's saved output can be found later.
                String cacheSaveKey = UUID.randomUUID().toString();
                cacheSaveKeys.add(cacheSaveKey);
                //包装数据给线程类
                DataPackage dataPackage = new DataPackage(recordId, batchId, calTaskBatch.getSocialTaskId(), calTaskBatch.getReportId(), calTaskBatch.getPeriodEndDate(), splitVersionMap);
                // The request context is taken here on the calling thread and passed in, so the
                // pool thread works with the caller's context.
                CalThread calThread = new CalThread(dataPackage, insuredPeriodDy, RequestContext.get(), welfareTypeIdSet);
                calThread.setTraceIds(traceIds);
                calThread.setCacheSaveKey(cacheSaveKey);

                // run is called directly inside the pool task. Catching Throwable ensures
                // countDown always runs; without it, a failed chunk would leave the latch waiting
                // the full 120 minutes.
                SITThreadPoolFactory.getSocialCalThreadPool().execute(() -> {
                    try {
                        calThread.run();
                    } catch (Throwable throwable) {
                        log.error("CalMultiThreadService.cal: CalThread.run error, ", throwable);
                    }
                    countDownLatch.countDown();
                });
            }
            boolean await = false;
            try {
                // await is false on timeout, and it stays false when the wait is interrupted, so
                // both cases take the timeout branch below.
                await = countDownLatch.await(120L, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                log.error("CalMultiThreadService.cal: countDownLatch.await error, ", e);
            }
            String traceIdsStr = String.join(",", traceIds);
            String cacheSaveKeyStr = String.join(",", cacheSaveKeys);
            log.info("CalMultiThreadService.cal: cacheSaveKeys is {}", cacheSaveKeyStr);
            log.info("CalMultiThreadService.cal: traceIds is {}", traceIdsStr);

            // On timeout the batch entry stays in the cache, and nothing here stops chunks that
            // are still running.
            if (!await) {
                log.error("DclMultiThreadService.call error: time out.");
            } else {
                // Once the entry is removed, a repeated cal for the same batch finds no data and
                // returns early.
                appCache.remove(batchId);
            }
        } catch (Exception e) {
            // Failures inside the try are logged and not rethrown, so cal still releases the lock
            // normally.
            log.error(e);
        }
    }
}
