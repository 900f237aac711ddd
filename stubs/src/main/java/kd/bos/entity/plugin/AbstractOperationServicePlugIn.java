/*
 * Stand-in for the host platform: the base of an operation plug-in. The operation
 * (OperationServiceHelper.executeOperate) sets its entity type, options and result, then calls the
 * hooks in order: onPreparePropertys, onAddValidators, beforeExecuteOperationTransaction, in the
 * transaction beginOperationTransaction and endOperationTransaction, then
 * afterExecuteOperationTransaction, rollbackOperation when the transaction failed, and
 * onReturnOperation last. The hooks do nothing here.
 */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    protected MainEntityType billEntityType;
    protected OperateOption operateOption;
    protected OperationResult operationResult;

    /** Stand-in internal: what the operation gives the plug-in before the first hook. */
    public void setContext(MainEntityType billEntityType, OperateOption operateOption, OperationResult operationResult) {
        this.billEntityType = billEntityType;
        this.operateOption = operateOption;
        this.operationResult = operationResult;
    }

    public OperateOption getOption() {
        return operateOption;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public void rollbackOperation(RollbackOperationArgs e) {
    }

    public void onReturnOperation(ReturnOperationArgs e) {
    }
}
