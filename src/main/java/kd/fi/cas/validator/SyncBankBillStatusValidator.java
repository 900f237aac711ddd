/*
 * Checks whether bills may have their bank status synced. A bill gets an error unless all of these
 * hold: it is in BEING status, it is committed to the bank interface, its payer bank account is
 * not one that isIfmBankAcc flags, and it is not a linkage payment. A separate error is added
 * unless the payment channel is bei. preparePropertys adds paymentchannel so that field is loaded
 * before validate reads it.
 */
package kd.fi.cas.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.helper.LinkagePaymentHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.util.EmptyUtil;

public class SyncBankBillStatusValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("paymentchannel");
        return preparePropertys;
    }
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity: this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String billStatus = info.getString("billstatus");
            boolean isCommieBe = info.getBoolean("iscommitbe");
            DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
            // Any failing condition gives the same single message, and a bill can get both this
            // message and the channel message.
            if(!BillStatusEnum.BEING.getValue().equals(billStatus)
                    || PayBillCrossHelper.isIfmBankAcc(payerAcctBank)
                    || !isCommieBe || isLinkagePayment(info)){

                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有付款处理中且提交银企的非内部结算的单据才能同步银行单据状态。", "SyncBankBillStatusValidator_1", "fi-cas-opplugin"));

            }

            String paymentchannel = info.getString("paymentchannel");
            if(!"bei".equals(paymentchannel)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("支付渠道为银企互联的单据才能同步银行单据状态。", "SyncBankBillStatusValidator_2", "fi-cas-opplugin"));
            }
        }
    }


    /**
     * 付款单为联动付款且内部账户不为空
     */
    private boolean isLinkagePayment(DynamicObject info) {
        // Only cas_paybill bills count. The bill must be a linkage payment and must also have an
        // inner account set.
        return info.getDataEntityType().getName().equals("cas_paybill")
                && LinkagePaymentHelper.isLinkagePayment(info)
                    && EmptyUtil.isNoEmpty(info.getDynamicObject("inneraccount"));
    }
}
