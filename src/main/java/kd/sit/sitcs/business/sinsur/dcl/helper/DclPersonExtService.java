/*
 * Default declaration-person extension whose before-save method does nothing.
 * DclPersonExtServiceHelper's plugin proxy calls a replacement if one is present.
 */
package kd.sit.sitcs.business.sinsur.dcl.helper;

import kd.sdk.sit.hcsi.business.extpoint.dcl.IDclPersonExtService;
import kd.sdk.sit.hcsi.common.events.dcl.DclPersonDataSaveBeforeEvent;

public class DclPersonExtService implements IDclPersonExtService {

    // 标准实现不做处理，由扩展替换
    @Override
    public void beforeDclPersonDataSave(DclPersonDataSaveBeforeEvent event) {
    }
}
