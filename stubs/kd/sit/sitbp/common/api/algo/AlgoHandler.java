// Stand-in for the base-platform (sitbp) algorithm run over tax-data rows and the raw rows bound to them.
package kd.sit.sitbp.common.api.algo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.sit.sitbp.common.enums.AlgoHandlerEnum;
import kd.sit.sitbp.common.model.algo.TaxDataDynObjWrapper;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

public interface AlgoHandler {

    static BaseResult<AlgoHandler> genAlgoHandler(String algoCode) {
        for (AlgoHandlerEnum algo : AlgoHandlerEnum.values()) {
            if (algo.getAlgoCode().equals(algoCode)) {
                try {
                    return BaseResult.success((AlgoHandler) Class.forName(algo.getHandlerClass())
                            .getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    return BaseResult.fail(e.getMessage());
                }
            }
        }
        return BaseResult.fail(ResManager.loadKDString("算法{0}不存在。", "AlgoHandler_1", "sit-sitbp-common", algoCode));
    }

    /** rawData maps a tax-data id to the raw rows bound to it; per-row failures carry the tax-data row. */
    BatchResult<DynamicObject> handleData(List<TaxDataDynObjWrapper> taxData,
            Map<Long, List<TaxDataDynObjWrapper>> rawData, Map<String, Object> param);
}
