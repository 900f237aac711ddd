/*
 * Save and submit check of payment bills: a bill pays either from a bank account or from a cash
 * account, never both, and its payment amount stays below 10^13.
 */
package kd.fi.cas.validator.paymentbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PaymentSaveValidator extends AbstractValidator {

    private static final BigDecimal MAX_AMOUNT = BigDecimal.TEN.pow(13);

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            if (info.getDynamicObject("payeracctbank") != null && info.getDynamicObject("payeracctcash") != null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("银行账号和现金账号不能同时存在。", "PaymentSaveValidator_5", "fi-cas-opplugin"));
            }
            if (info.getBigDecimal("actpayamt").compareTo(MAX_AMOUNT) >= 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款金额超过最大值。",
                        "PaymentSaveValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
