/*
 * Blocks a refund of a receipt bill unless it passes a chain of checks, adding an error to that
 * entity for each rule it breaks. Status and the isrefund flag are checked first and exclude each
 * other. Only a bill in PAY status that is not yet refunded goes on to the source-bill,
 * linked-pay-bill and settlement checks. Those three run independently, so one bill can collect up
 * to three messages.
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
 * @Description: 收款单退票前的校验
 */
public class RecBillRefundPreValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            Long billId = bill.getLong("id");
            //校验单据状态不为已收款则不允许退票
            if (!BillStatusEnum.PAY.getValue().equals(bill.getString("billstatus"))){
                this.addErrorMessage(dataEntity,ResManager.loadKDString("只有已收款状态的单据才可以退票。","RecBillRefundPreValidator_0", "fi-cas-opplugin"));
            }
            //【标记-是否退票】为是，则不允许操作
            else if (bill.getBoolean("isrefund")) {
                this.addErrorMessage(dataEntity,ResManager.loadKDString("已确认退票的收款单，不允许重复退票。","RecBillRefundPreValidator_1", "fi-cas-opplugin"));
            }else {
                // The settle-center flag decides which lookup must succeed: transfer-handle refund
                // bills when true, pay bills when false. The error is added when the chosen lookup
                // finds nothing.
                boolean isSettleCenterCollect =RefundHelper.isSettleCenterCollect(bill);
                //校验是否存在对应的付款正向单据
                if(!((isSettleCenterCollect && RefundHelper.isExistTransHandleBillsRefund(billId)) ||
                        (!isSettleCenterCollect && RefundHelper.isExistPayBills(billId)))){
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("退票失败。收款单找不到对应的退款源单。","RecBillRefundPreValidator_2", "fi-cas-opplugin"));
                }
                //校验选择的收款单是否已关联付款单，如果关联了付款单，则不允许退票操作。
                Set<Long> srcBill = CasBotpHelper.getSrcBillByDestBill(billId,
                        "cas_recbill", "cas_paybill");
                String sourceBillType = bill.getString("sourcebilltype");
                // 如果源单类型不等于票据贴现交易明细
                if (EmptyUtil.isNoEmpty(srcBill) && !"cdm_drafttradebill".equals(sourceBillType)) {
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("您选择的收款单已关联付款单，不允许退票。","RecBillRefundPreValidator_3", "fi-cas-opplugin"));
                }
                //已结算的收款单不允许退票操作
                if(RefundHelper.isSettled(bill)){
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("已结算的收款单不允许退票，请先手工取消结算。"  ,"RecBillRefundPreValidator_4", "fi-cas-opplugin"));
                }
            }
        }
    }
}
