/*
 * First submit check of payment bills: the bill must still be in the saved state, and its payment
 * amount must be above zero.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;

public class PaymentBeforeSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            if (!BillStatusEnum.SAVE.getValue().equals(info.getString("billstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("单据必须处于暂存状态才能提交。",
                        "PaymentBeforeSubmitValidator_0", "fi-cas-opplugin"));
            }
            if (info.getBigDecimal("actpayamt").compareTo(BigDecimal.ZERO) <= 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款金额必须大于0。",
                        "PaymentBeforeSubmitValidator_1", "fi-cas-opplugin"));
            }
        }
    }
}
