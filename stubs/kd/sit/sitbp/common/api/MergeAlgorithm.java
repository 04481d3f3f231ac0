// Stand-in for the base-platform (sitbp) per-item merge of raw values into a tax-data item.
package kd.sit.sitbp.common.api;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.CalTaxTypeEnum;
import kd.sit.sitbp.common.util.BaseResult;

public interface MergeAlgorithm {

    String PARAM_ALGO = "mergeAlgo";
    String PARAM_TARGET_FIELD = "targetField";
    String PARAM_TARGET_VALUE = "targetValue";
    String PARAM_SOURCE_VALUE = "sourceValue";

    /**
     * The algorithm is the mergealgo named by the task's item detail of the item (and category,
     * when the detail names one); without one, tax results overwrite and the rest add up.
     */
    static BaseResult<MergeAlgorithm> genMergeAlgorithm(TaxTaskEntity task, String dataDirect, Long taxCategoryId,
            Long itemId, Map<String, Object> param) {
        String code = null;
        DynamicObject taskRow = task.taxTask();
        if (taskRow != null) {
            for (DynamicObject detail : taskRow.getDynamicObjectCollection("taxtaskitemdetail")) {
                long catId = detail.getLong("taxcategory");
                if (detail.getLong("taxitem") == itemId && (catId == 0L || catId == taxCategoryId)) {
                    code = detail.getString("mergealgo");
                }
            }
        }
        if (code == null || code.isEmpty()) {
            code = CalTaxTypeEnum.fromTaxByCode(dataDirect) ? Builtin.OVERWRITE.code : Builtin.SUM.code;
        }
        for (Builtin algo : Builtin.values()) {
            if (algo.code.equals(code)) {
                param.put(PARAM_ALGO, code);
                return BaseResult.success(algo);
            }
        }
        return BaseResult.fail(ResManager.loadKDString("个税项目{0}的合并算法{1}不存在。", "MergeAlgorithm_1",
                "sit-sitbp-common", itemId, code));
    }

    default void genParams(DynamicObject target, DynamicObject source, Map<String, Object> param,
            MergeAlgorithmParamInitializer initializer) {
        initializer.initParams(target, source, param);
    }

    BaseResult<DynamicObject> merge(DynamicObject target, DynamicObject source, Map<String, Object> param);

    enum Builtin implements MergeAlgorithm {
        SUM("sum") {
            @Override
            public BaseResult<DynamicObject> merge(DynamicObject target, DynamicObject source, Map<String, Object> param) {
                Object sourceValue = param.get(PARAM_SOURCE_VALUE);
                Object targetValue = param.get(PARAM_TARGET_VALUE);
                BigDecimal src = DynamicObject.toDecimal(sourceValue);
                BigDecimal tgt = DynamicObject.toDecimal(targetValue);
                if (src == null && sourceValue != null && !"".equals(sourceValue)
                        || tgt == null && targetValue != null && !"".equals(targetValue)) {
                    return BaseResult.fail(ResManager.loadKDString("值{0}不是数字，不能累加。", "MergeAlgorithm_2",
                            "sit-sitbp-common", src == null ? sourceValue : targetValue));
                }
                if (src != null) {
                    target.set((String) param.get(PARAM_TARGET_FIELD), tgt == null ? src : tgt.add(src));
                }
                return BaseResult.success(target);
            }
        },
        OVERWRITE("overwrite") {
            @Override
            public BaseResult<DynamicObject> merge(DynamicObject target, DynamicObject source, Map<String, Object> param) {
                target.set((String) param.get(PARAM_TARGET_FIELD), param.get(PARAM_SOURCE_VALUE));
                return BaseResult.success(target);
            }
        };

        private final String code;

        Builtin(String code) {
            this.code = code;
        }
    }
}
