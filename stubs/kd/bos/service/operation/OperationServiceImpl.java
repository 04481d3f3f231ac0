// Stand-in for the host platform's operation service: the "save" operation writes each row to its entity's table.
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        if (!"save".equals(operationKey)) {
            return new OperationResult(false, "unsupported operation " + operationKey);
        }
        for (DynamicObject row : dataEntities) {
            if (row.getDataEntityType() == null) {
                return new OperationResult(false, "row without entity: " + row);
            }
            Store.save(row.getDataEntityType().getName(), row);
        }
        return new OperationResult(true, null);
    }
}
