// Stand-in for the SDK extension point called before declaration persons (hcsi_dclperson) are saved.
package kd.sdk.sit.hcsi.business.extpoint.dcl;

import kd.sdk.sit.hcsi.common.events.dcl.DclPersonDataSaveBeforeEvent;

public interface IDclPersonExtService {

    void beforeDclPersonDataSave(DclPersonDataSaveBeforeEvent event);
}
