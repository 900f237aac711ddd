/*
 * Check of cross-currency payments (isdiffcur): the currency and amount of the other side of the
 * exchange (dpcurrency, dpamt) may not be empty.
 */
package kd.fi.cas.validator.paymentbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PaymentDiffPayEmptyValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            if (info.getBoolean("isdiffcur") && (info.getDynamicObject("dpcurrency") == null
                    || info.getBigDecimal("dpamt").compareTo(BigDecimal.ZERO) <= 0)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("异币别付款须填写对方的币别（dpcurrency）和金额（dpamt）。",
                        "PaymentDiffPayEmptyValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
