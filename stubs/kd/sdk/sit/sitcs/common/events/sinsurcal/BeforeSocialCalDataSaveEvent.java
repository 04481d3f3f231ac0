// Stand-in for the SDK event carrying the hcsi_calperson rows about to be saved.
package kd.sdk.sit.sitcs.common.events.sinsurcal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeSocialCalDataSaveEvent {

    private final List<DynamicObject> calPersonDys;

    public BeforeSocialCalDataSaveEvent(List<DynamicObject> calPersonDys) {
        this.calPersonDys = calPersonDys;
    }

    public List<DynamicObject> getCalPersonDys() {
        return calPersonDys;
    }
}
