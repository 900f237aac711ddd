/*
 * Delete check of payment bills: only a bill still in the saved state may be deleted.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;

public class PaymentBillDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            if (!BillStatusEnum.SAVE.getValue().equals(dataEntity.getDataEntity().getString("billstatus"))) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("Payment bill %s is not in the saved state and cannot be deleted.",
                        "PaymentBillDeleteValidator_0", "fi-cas-opplugin"), dataEntity.getDataEntity().getString("billno")));
            }
        }
    }
}
