/*
 * Delete check of receipts: only a bill still in the saved state may be deleted. The receipt
 * change bill reuses it with its own entity key (cas_recchgbill), which names the bill in the
 * message.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;

public class ReceivingBillDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        boolean change = "cas_recchgbill".equals(getEntityKey());
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (!BillStatusEnum.SAVE.getValue().equals(bill.getString("billstatus"))) {
                String msg = change
                        ? ResManager.loadKDString("收款变更单%s不是暂存状态，不能删除。",
                                "ReceivingBillDeleteValidator_1", "fi-cas-opplugin")
                        : ResManager.loadKDString("收款单%s不是暂存状态，不能删除。",
                                "ReceivingBillDeleteValidator_0", "fi-cas-opplugin");
                addErrorMessage(dataEntity, String.format(msg, bill.getString("billno")));
            }
        }
    }
}
