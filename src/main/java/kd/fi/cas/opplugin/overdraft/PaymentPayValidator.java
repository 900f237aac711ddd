/*
 * Checks, on confirming payment, the account a payment bill pays from. A bill not settled by a
 * draft, cheque or promissory note must name its payer bank account (payeracctbank) or cash
 * account (payeracctcash); a payer bank account that is frozen (acctstatus freeze) cannot pay.
 */
package kd.fi.cas.opplugin.overdraft;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.helper.BaseDataHelper;

/**
 * 付款校验
 */
public class PaymentPayValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject settleType = bill.getDynamicObject("settletype");
            DynamicObject acctBank = bill.getDynamicObject("payeracctbank");
            boolean draftPay = BaseDataHelper.isSettleTypeDraft(settleType) || BaseDataHelper.isSettleTypeCheck(settleType)
                    || BaseDataHelper.isSettleTypeProm(settleType);
            if (!draftPay && acctBank == null && bill.getDynamicObject("payeracctcash") == null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：付款银行账户和现金账户均为空。",
                        "PaymentPayValidator_0", "fi-cas-opplugin"), bill.getString("billno")));
            }
            if (acctBank != null) {
                DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(acctBank.getPkValue(), "bd_accountbanks", "id,number,acctstatus");
                if (account != null && BankAcctStatusEnum.FREEZE.getValue().equals(account.getString("acctstatus"))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：付款账户%2$s已冻结。",
                            "PaymentPayValidator_1", "fi-cas-opplugin"), bill.getString("billno"), account.getString("number")));
                }
            }
        }
    }
}
