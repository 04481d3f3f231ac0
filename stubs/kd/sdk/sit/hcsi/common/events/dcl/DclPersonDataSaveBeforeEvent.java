// Stand-in for the SDK event carrying the hcsi_dclperson rows about to be saved.
package kd.sdk.sit.hcsi.common.events.dcl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DclPersonDataSaveBeforeEvent {

    private final List<DynamicObject> dclPersonDys;

    public DclPersonDataSaveBeforeEvent(List<DynamicObject> dclPersonDys) {
        this.dclPersonDys = dclPersonDys;
    }

    public List<DynamicObject> getDclPersonDys() {
        return dclPersonDys;
    }
}
