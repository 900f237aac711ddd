/*
 * Payment-type check of payment bills: a chosen payment type must have its business type (biztype)
 * maintained, since the later steps branch on it.
 */
package kd.fi.cas.validator.paymentbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.EmptyUtil;

public class PaymentTypeValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject paymentType = dataEntity.getDataEntity().getDynamicObject("paymenttype");
            if (paymentType == null) {
                continue;
            }
            // A reference that does not carry the business type is read from the store.
            if (!paymentType.containsProperty("biztype")) {
                paymentType = BusinessDataServiceHelper.loadSingle(paymentType.getPkValue(), "cas_paymentbilltype", "id,biztype");
            }
            if (paymentType == null || EmptyUtil.isEmpty(paymentType.getString("biztype"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款类型的业务类型为空，请先维护付款类型的业务类型。",
                        "CheckUtils_6", "fi-cas-common"));
            }
        }
    }
}
