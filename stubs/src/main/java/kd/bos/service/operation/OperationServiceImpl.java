/*
 * Stand-in for the host platform: runs an operation on data entities of one entity (the first
 * one's), as OperationServiceHelper.executeOperate does; no option means a new empty one.
 */
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperationServiceImpl {

    public OperationResult invokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        String entity = dataEntities[0].getDataEntityType().getName();
        return OperationServiceHelper.executeOperate(operationKey, entity, dataEntities, option == null ? OperateOption.create() : option);
    }
}
