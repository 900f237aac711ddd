/*
 * Inner account check of receipt bills on submit. A receipt collected by the settlement center
 * (receiving type biztype SETTLCENTER_COLLECT) needs the inner account (inneraccount) the money is
 * booked to, and an inner account that is given must be an in-house financial account.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.RefundHelper;

public class RecBillInnerAccountValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject innerAccount = bill.getDynamicObject("inneraccount");
            if (innerAccount == null) {
                if (RefundHelper.isSettleCenterCollect(bill)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "%s：由结算中心收款的收款单须填写内部账户。",
                            "RecBillInnerAccountValidator_0", "fi-cas-opplugin"), bill.getString("billno")));
                }
            } else if (!PayBillCrossHelper.isInnerAcct(innerAccount)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "%s：内部账户不是内部金融账户。",
                        "RecBillInnerAccountValidator_1", "fi-cas-opplugin"), bill.getString("billno")));
            }
        }
    }
}
