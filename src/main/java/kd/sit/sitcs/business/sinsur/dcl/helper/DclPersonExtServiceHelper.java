/*
 * Runs the before-save extension hook on the declaration-person records of a batch, through an HR
 * plugin proxy over the default service. Any exception is logged only, so a failing extension
 * never rolls back the batch.
 */
package kd.sit.sitcs.business.sinsur.dcl.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.sit.hcsi.business.extpoint.dcl.IDclPersonExtService;
import kd.sdk.sit.hcsi.common.events.dcl.DclPersonDataSaveBeforeEvent;

public class DclPersonExtServiceHelper {

    private static final Log log = LogFactory.getLog(DclPersonExtServiceHelper.class);

    private DclPersonExtServiceHelper() {
    }

    public static void dclPersonDataSaveBefore(List<DynamicObject> dclPersonDys) {
        if (CollectionUtils.isEmpty(dclPersonDys)) {
            return;
        }
        try {
            DclPersonDataSaveBeforeEvent event = new DclPersonDataSaveBeforeEvent(dclPersonDys);
            HRPluginProxy<IDclPersonExtService> hrPluginProxy = HRPlugInProxyFactory.create(new DclPersonExtService(),
                    IDclPersonExtService.class,
                    "kd.sdk.sit.hcsi.business.extpoint.dcl.IDclPersonExtService#beforeDclPersonDataSave", null);
            hrPluginProxy.callReplaceIfPresent(proxy -> {
                proxy.beforeDclPersonDataSave(event);
                return null;
            });
        } catch (Exception exception) {
            log.error("DclPersonExtServiceHelper.dclPersonDataSaveBefore: ", exception);
        }
    }
}
