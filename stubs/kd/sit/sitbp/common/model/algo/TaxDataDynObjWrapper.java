// Stand-in for the base-platform (sitbp) wrapper that hands a tax-data or raw row to an algorithm.
package kd.sit.sitbp.common.model.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxDataDynObjWrapper {

    private final DynamicObject dynObj;

    public TaxDataDynObjWrapper(DynamicObject dynObj) {
        this.dynObj = dynObj;
    }

    public DynamicObject getDynObj() {
        return dynObj;
    }
}
