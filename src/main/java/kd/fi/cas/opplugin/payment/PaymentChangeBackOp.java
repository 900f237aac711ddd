/*
 * Performs a charge-back of payment bills in two stages. Inside the transaction a helper removes
 * the bills' linked relations using the operation option. After the transaction it runs the
 * chargebackwrite operation on cas_paybill for the bills that succeeded, with a fixed localized
 * reason. Errors from that second operation are copied into errorInfoList and added to this
 * operation's result in onReturnOperation, so the caller sees them even though the first stage has
 * already finished.
 */
package kd.fi.cas.opplugin.payment;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;

/**
 * 付款单退单操作插件：删除关联关系后，对成功的付款单执行退单回写
 */
public class PaymentChangeBackOp extends AbstractOperationServicePlugIn {
    /**
     * Collects errors from the nested operation. It is held per plugin instance and filled only in
     * afterExecuteOperationTransaction.
     */
    private List<OperateErrorInfo> errorInfoList = new ArrayList<>();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("settletnumber");
        fieldKeys.add("settletype");
        fieldKeys.add("dpcurrency");
        fieldKeys.add("currency");
        fieldKeys.add("actpayamt");
        fieldKeys.add("bizdate");
        fieldKeys.add("org");
        fieldKeys.add("payerbank");
        fieldKeys.add("payeetype");
        fieldKeys.add("payeename");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        PayBillHepler.payBillOpDelRela(this.getOption(), e.getDataEntities());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Only bills that succeeded in the first stage are passed on, so a bill whose relations
        // could not be removed is never written back.
        List<Object> successPkIds = this.getOperationResult().getSuccessPkIds();
        String reason = ResManager.loadKDString("自动退单", "PaymentChangeBackOp_0", "fi-cas-opplugin");
        OperateOption option = OperateOption.create();
        // The id list is also passed in its string form, e.g. [101, 102], alongside the ids given
        // as the operation's keys.
        option.setVariableValue("billIdList", String.valueOf(successPkIds));
        option.setVariableValue("reason", reason);
        option.setVariableValue("entityname", "cas_paybill");
        // When no bill succeeded, the nested operation still runs, with an empty id array.
        OperationResult result = OperationServiceHelper.executeOperate("chargebackwrite", "cas_paybill",
            successPkIds.toArray(new Long[0]), option);
        if (!result.isSuccess()) {
            List<IOperateInfo> allErrorOrValidateInfoList = result.getAllErrorOrValidateInfo();
            if (!allErrorOrValidateInfoList.isEmpty()) {
                // Each nested error or validation message is rewrapped at Error level, keeping its
                // pk value, title and message.
                allErrorOrValidateInfoList.forEach(errInfo -> {
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setPkValue(errInfo.getPkValue());
                    operateErrorInfo.setTitle(errInfo.getTitle());
                    operateErrorInfo.setMessage(errInfo.getMessage());
                    errorInfoList.add(operateErrorInfo);
                });
            }
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        // The collected errors are added only at return time, once the transaction work and the
        // nested operation are done.
        for (OperateErrorInfo operateErrorInfo : errorInfoList) {
            e.getOperationResult().addErrorInfo(operateErrorInfo);
        }
    }
}
