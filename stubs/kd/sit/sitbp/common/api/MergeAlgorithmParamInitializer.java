// Stand-in for the base-platform (sitbp) hook that hands a merge algorithm the values it needs from the two rows.
package kd.sit.sitbp.common.api;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface MergeAlgorithmParamInitializer {

    // puts MergeAlgorithm.PARAM_* values read from the target and source rows into param
    void initParams(DynamicObject target, DynamicObject source, Map<String, Object> param);
}
