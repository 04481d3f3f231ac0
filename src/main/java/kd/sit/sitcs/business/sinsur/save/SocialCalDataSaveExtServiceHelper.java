/*
 * Runs the before-save and after-save extension hooks around social insurance calculation data
 * saves, each through an HR plugin proxy built over a default service and a named extension point.
 * The before hook gets the person records about to be saved. The after hook gets the task id plus
 * extend params read from the application cache keyed by the record id. Both catch and log any
 * exception, so a failing extension never aborts the caller's save.
 */
package kd.sit.sitcs.business.sinsur.save;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.sit.sitcs.business.extpoint.sinsurcal.IBeforeSocialCalDataSaveExtService;
import kd.sdk.sit.sitcs.business.extpoint.sinsurcal.ISocialCalDataSave;
import kd.sdk.sit.sitcs.common.events.sinsurcal.AfterSocialCalDataSaveEvent;
import kd.sdk.sit.sitcs.common.events.sinsurcal.BeforeSocialCalDataSaveEvent;

public class SocialCalDataSaveExtServiceHelper {

    private static final Log log = LogFactory.getLog(SocialCalDataSaveExtServiceHelper.class);

    private static final String CAL_TYPE_UPDATE_TASK_BY_TASKID_FOR_RPC = "6";

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private SocialCalDataSaveExtServiceHelper() {

    }

    public static void invokeWhenSocialCalDataSave(List<DynamicObject> calPersonDys) {
        // A null or empty list returns before any event or proxy is built, so the before hook
        // never runs with nothing to save.
        if (CollectionUtils.isEmpty(calPersonDys)) {
            return;
        }
        try {
            BeforeSocialCalDataSaveEvent event = new BeforeSocialCalDataSaveEvent(calPersonDys);
            IBeforeSocialCalDataSaveExtService extService = new BeforeSocialCalDataSaveExtService();
            // The proxy pairs the default service with the extension-point name; the lambda below
            // calls the hook on whichever implementation the proxy passes in.
            HRPluginProxy<IBeforeSocialCalDataSaveExtService> hrPluginProxy = HRPlugInProxyFactory.create(extService,
                    IBeforeSocialCalDataSaveExtService.class,
                    "kd.sdk.sit.sitcs.business.extpoint.sinsurcal.IBeforeSocialCalDataSaveExtService#beforeSocialCalDataSave",
                    null);
            hrPluginProxy.callReplaceIfPresent(proxy -> {
                proxy.beforeSocialCalDataSave(event);
                return null;
            });
        } catch (Exception exception) {
            // Any failure, including one thrown by an extension, is only logged and the save
            // continues.
            log.error("SocialCalDataSaveExtServiceHelper.saveSocialDetail: ", exception);
        }
    }

    public static void invokeAfterSocialCalDataSave(String recordId, Long taskId) {
        try {
            // The cache region is keyed by the record id, so params stored for one record are not
            // seen by another.
            IAppCache appCache = AppCache.get(recordId);
            String calType = appCache.get("calType", String.class);
            Map<String, Object> extendParams = null;
            // this cal type keeps its extend params per task
            if (CAL_TYPE_UPDATE_TASK_BY_TASKID_FOR_RPC.equals(calType)) {
                // The task id is appended to the key, e.g. task 42 reads "extendParams42"; any
                // other cal type, or a missing one, reads the shared "extendParams" entry.
                extendParams = (Map<String, Object>) appCache.get("extendParams" + taskId, Map.class);
            } else {
                extendParams = (Map<String, Object>) appCache.get("extendParams", Map.class);
            }
            if (extendParams == null) {
                // A missing entry becomes an empty map, so the event always carries a non-null
                // map.
                extendParams = new HashMap<>(0);
            }
            AfterSocialCalDataSaveEvent event = new AfterSocialCalDataSaveEvent(taskId, extendParams);
            ISocialCalDataSave extService = new AfterSocialCalDataSaveExtService();
            HRPluginProxy<ISocialCalDataSave> hrPluginProxy = HRPlugInProxyFactory.create(extService,
                    ISocialCalDataSave.class,
                    "kd.sdk.sit.sitcs.business.extpoint.sinsurcal.ISocialCalDataSave#afterSocialCalDataSave", null);
            hrPluginProxy.callReplaceIfPresent(proxy -> {
                proxy.afterSocialCalDataSave(event);
                return null;
            });
        } catch (Exception exception) {
            log.error("SocialCalDataSaveExtServiceHelper.updateRecordCalNum: ", exception);
        }
        // Logged on both the success and the failure path, since the catch above does not return.
        log.info("SocialCalDataSaveExtServiceHelper.invokeAfterSocialCalDataSave, end");
    }
}
