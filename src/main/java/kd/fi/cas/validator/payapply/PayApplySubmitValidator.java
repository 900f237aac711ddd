/*
 * Submit check of payment applications: only a saved bill is submitted, and it must name its
 * paying org (payorg) and payment currency (paycurrency).
 */
package kd.fi.cas.validator.payapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * Checks each bill and adds at most one message: first that billstatus is saved, then, only for a
 * saved bill, that payorg and paycurrency are both filled.
 */
public class PayApplySubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Any other value, including an empty status, fails here and the field check is
            // skipped.
            if (!BillStatusEnum.SAVE.getValue().equals(bill.getString("billstatus"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "付款申请单%s不是暂存状态，不能提交。",
                        "PayApplySubmitValidator_0", "fi-cas-opplugin"), bill.getString("billno")));
            } else if (bill.getDynamicObject("payorg") == null || bill.getDynamicObject("paycurrency") == null) {
                // One shared message covers one or both missing fields.
                addErrorMessage(dataEntity, ResManager.loadKDString("付款组织和付款币别不能为空。",
                        "PayApplySubmitValidator_1", "fi-cas-opplugin"));
            }
        }
    }
}
