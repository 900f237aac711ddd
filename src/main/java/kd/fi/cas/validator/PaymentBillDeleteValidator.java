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
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("付款单%s不是暂存状态，不能删除。",
                        "PaymentBillDeleteValidator_0", "fi-cas-opplugin"), dataEntity.getDataEntity().getString("billno")));
            }
        }
    }
}
