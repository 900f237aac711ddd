/*
 * Submit check of the payer account against the settlement type: a cash settlement pays from a
 * cash account and not from a bank account; any other settlement type pays from no cash account.
 * A bill entrusted to another org names no payer account, and is not checked.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.util.EmptyUtil;

public class PaymentCashSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObject settleType = info.getDynamicObject("settletype");
            if (settleType == null || EmptyUtil.isNoEmpty(info.getDynamicObject("entrustorg"))) {
                continue;
            }
            boolean hasBank = EmptyUtil.isNoEmpty(info.getDynamicObject("payeracctbank"));
            boolean hasCash = EmptyUtil.isNoEmpty(info.getDynamicObject("payeracctcash"));
            if (BaseDataHelper.isSettleTypeCash(settleType)) {
                if (!hasCash) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("结算方式为现金时，付款现金账户不能为空。",
                            "PaymentCashSubmitValidator_0", "fi-cas-opplugin"));
                }
                if (hasBank) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("结算方式为现金时，付款银行账户必须为空。",
                            "PaymentCashSubmitValidator_1", "fi-cas-opplugin"));
                }
            } else if (hasCash) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("结算方式不是现金时，付款现金账户必须为空。",
                        "PaymentCashSubmitValidator_2", "fi-cas-opplugin"));
            }
        }
    }
}
