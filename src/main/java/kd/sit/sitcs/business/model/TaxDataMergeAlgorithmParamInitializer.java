/*
 * Fills the parameter map a merge algorithm reads when it merges one source row into one target
 * row. The target field is always calvalue. The source value is the source row's calvalue, or its
 * itemvalue when calvalue is null. One shared instance is exposed, because the class holds no
 * state.
 */
package kd.sit.sitcs.business.model;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.api.MergeAlgorithm;
import kd.sit.sitbp.common.api.MergeAlgorithmParamInitializer;

/**
 * 个税数据合并参数：目标为个税数据项目的计算值，来源为源数据（或准备数据）项目的计算值，无计算值时取项目值
 */
public final class TaxDataMergeAlgorithmParamInitializer implements MergeAlgorithmParamInitializer {

    public static final TaxDataMergeAlgorithmParamInitializer INSTANCE = new TaxDataMergeAlgorithmParamInitializer();

    private TaxDataMergeAlgorithmParamInitializer() {
    }

    @Override
    public void initParams(DynamicObject target, DynamicObject source, Map<String, Object> param) {
        Object sourceValue = source.get("calvalue");
        // If itemvalue is also null, null is passed on as the source value.
        if (sourceValue == null) {
            sourceValue = source.get("itemvalue");
        }
        param.put(MergeAlgorithm.PARAM_TARGET_FIELD, "calvalue");
        param.put(MergeAlgorithm.PARAM_TARGET_VALUE, target.get("calvalue"));
        param.put(MergeAlgorithm.PARAM_SOURCE_VALUE, sourceValue);
    }
}
