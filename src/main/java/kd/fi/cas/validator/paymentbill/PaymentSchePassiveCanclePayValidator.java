/*
 * Checks payment bills before their payment is called off and they go back to saved (撤销支付暂存,
 * asked by the payment schedule): a bill already paid or in payment at the bank cannot be called
 * off, nor an entrusted payment (entrustorg), which the entrusted org pays.
 */
package kd.fi.cas.validator.paymentbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;

public class PaymentSchePassiveCanclePayValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String status = bill.getString("billstatus");
            if (BillStatusEnum.PAY.getValue().equals(status) || BillStatusEnum.BEING.getValue().equals(status)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "%s：付款单已付款或付款中，不能取消付款。",
                        "PaymentSchePassiveCanclePayValidator_0", "fi-cas-opplugin"), bill.getString("billno")));
            } else if (bill.get("entrustorg") != null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "%s：委托付款不能在此取消付款。",
                        "PaymentSchePassiveCanclePayValidator_1", "fi-cas-opplugin"), bill.getString("billno")));
            }
        }
    }
}
