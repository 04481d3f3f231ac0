// Stand-in for the base-platform (sitbp) base of tax-data algorithms: runs the algorithm row by row.
package kd.sit.sitbp.business.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.api.algo.AlgoHandler;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.algo.TaxDataDynObjWrapper;
import kd.sit.sitbp.common.util.BatchResult;

public abstract class TaxDataBaseAlgoHandler implements AlgoHandler {

    public static final String PARA_TAXTASK = "para_taxTask";
    public static final String PARA_DATABATCH = "para_dataBatch";

    @Override
    public BatchResult<DynamicObject> handleData(List<TaxDataDynObjWrapper> taxData,
            Map<Long, List<TaxDataDynObjWrapper>> rawData, Map<String, Object> param) {
        TaxTaskEntity task = (TaxTaskEntity) param.get(PARA_TAXTASK);
        TaxCalContext context = (TaxCalContext) param.get(PARA_DATABATCH);
        BatchResult<DynamicObject> result = new BatchResult<>();
        for (TaxDataDynObjWrapper wrapper : taxData) {
            DynamicObject row = wrapper.getDynObj();
            List<DynamicObject> raws = new ArrayList<>();
            for (TaxDataDynObjWrapper raw : rawData.getOrDefault(row.getLong("id"), Collections.emptyList())) {
                raws.add(raw.getDynObj());
            }
            String message = handleRow(row, raws, task, context);
            if (message == null) {
                result.addSuccess(row);
            } else {
                result.addFail(row, message);
            }
        }
        return result;
    }

    /** Returns null on success, otherwise the failure message of the row. */
    protected abstract String handleRow(DynamicObject taxData, List<DynamicObject> rawRows, TaxTaskEntity task,
            TaxCalContext context);

    protected TaxItemEntity taxItem(Long itemId, TaxTaskEntity task, TaxCalContext context) {
        TaxItemEntity item = task == null ? null : task.getTaxItem(itemId);
        return item == null && context != null ? context.getItemEntityMap().get(itemId) : item;
    }
}
