/*
 * Blocks a money return on a receipt bill unless it is in PAY status, is not yet flagged isrefund,
 * has a matching refund source, has no linked cas_paybill source and is not settled. The first two
 * checks exclude each other. The last three only run once both pass, and each adds its own error,
 * so one bill can get several messages.
 */
package kd.fi.cas.validator.receivingbill;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description: 收款单退款前的校验
 */
public class RecBillReturnMoneyPreValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Every entity is checked on its own; errors attach to that entity and never stop the
        // loop.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            Long billId = bill.getLong("id");
            String billStatus=bill.getString("billstatus");
            //校验单据状态不为已收款则不允许退款
            if (!BillStatusEnum.PAY.getValue().equals(billStatus)) {
                this.addErrorMessage(dataEntity,ResManager.loadKDString("只有已收款状态的单据才可以进行退款操作。","RecBillReturnMoneyPreValidator_0", "fi-cas-opplugin"));
            }
            //【标记-是否退款】为是，则不允许操作
            else if (bill.getBoolean("isrefund")) {
                this.addErrorMessage(dataEntity,ResManager.loadKDString("已退款的收款单不允许重复退款。","RecBillReturnMoneyPreValidator_1", "fi-cas-opplugin"));
            }else {
                // Settle-center bills must have a transfer-handle money-refund bill and other
                // bills a pay-bill refund; only the lookup that matches the flag counts.
                boolean isSettleCenterCollect =RefundHelper.isSettleCenterCollect(bill);
                //校验是否存在对应的付款域单据
                if(!((isSettleCenterCollect && RefundHelper.isExistTransHandleBillsRefundMoney(billId)) ||
                        (!isSettleCenterCollect && RefundHelper.isExistPayBillsRefund(billId)))){
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("退款失败，收款单找不到对应的退款源单。","RecBillReturnMoneyPreValidator_2", "fi-cas-opplugin"));
                }
                //校验选择的收款单是否已关联付款单，如果关联了付款单，则不允许退款操作。
                Set<Long> srcBill = CasBotpHelper.getSrcBillByDestBill(billId,
                        "cas_recbill", "cas_paybill");
                // Unlike the refund validator, any linked cas_paybill source blocks this
                // operation, with no exception for cdm_drafttradebill sources.
                if (EmptyUtil.isNoEmpty(srcBill)) {
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("您选择的收款单已关联付款单，不允许退款。","RecBillReturnMoneyPreValidator_3", "fi-cas-opplugin"));
                }
                //已结算的收款单不允许退款操作
                if(RefundHelper.isSettled(bill)){
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("已结算的收款单不可退款，请先手动取消结算。","RecBillReturnMoneyPreValidator_4", "fi-cas-opplugin"));
                }
            }
        }
    }
}
