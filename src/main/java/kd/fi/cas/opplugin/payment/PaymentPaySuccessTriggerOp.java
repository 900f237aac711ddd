/*
 * Runs after the operation's transaction and passes on only the bills whose billstatus equals
 * BillStatusEnum.PAY. Their primary keys go to the paysuccesstrigger operation on cas_paybill in a
 * single batch.
 */
package kd.fi.cas.opplugin.payment;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.OperateServiceHelper;

/**
 * description:付款单支付成功后触发
 */

public class PaymentPaySuccessTriggerOp extends AbstractOperationServicePlugIn {

    /**
     * Runs after the transaction, so a bill's status seen here is the one this operation has just
     * written.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // If no bill in the batch is paid, ids is an empty array, and execOperate is still called
        // with it.
        super.afterExecuteOperationTransaction(e);
        // 仅针对已付款数据处理
        Object[] ids = Arrays.stream(e.getDataEntities())
                .filter(payBill -> BillStatusEnum.PAY.getValue().equals(payBill.getString("billstatus")))
                .map(DataEntityBase::getPkValue)
                .toArray();
        // 执行绑定元数据上的付款单支付成功后触发操作
        OperateServiceHelper.execOperate(
                "paysuccesstrigger",
                "cas_paybill",
                ids,
                OperateOption.create());

    }
}
