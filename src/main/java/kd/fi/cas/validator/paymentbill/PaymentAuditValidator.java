/*
 * Checks payment bills before audit: a counter-channel bill must name a payee by reference or by
 * name, and a bill with an entrust org must not also carry a settlement type or payer account.
 */
package kd.fi.cas.validator.paymentbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.util.EmptyUtil;

public class PaymentAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        PaymentErrorCode paymentErrorCode = new PaymentErrorCode();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()
        ) {
            DynamicObject info = dataEntity.getDataEntity();
            String paymentchannel = info.getString("paymentchannel");
            if (PaymentChannelEnum.COUNTER.getValue().equals(paymentchannel)) {
                String payee = info.getString("payee");
                String payeename = info.getString("payeename");
                // This fails only when both payee and payeename are empty, and it throws, which
                // ends validation for every bill in the batch rather than marking just this one.
                if (StringUtils.isEmpty(payee) && StringUtils.isEmpty(payeename)
                ) {
                    throw new KDException(paymentErrorCode.PAYEE_NOTNULL_COUNTER(), new Object[0]);
                }
            }
            // An entrustorg together with any of settletype, the bank payer account or the cash
            // payer account records an error on this bill only, and the loop goes on.
            if (EmptyUtil.isNoEmpty(info.getDynamicObject("entrustorg"))
                    && (EmptyUtil.isNoEmpty(info.getDynamicObject("settletype"))
                    || EmptyUtil.isNoEmpty(info.getDynamicObject("payeracctbank"))
                    || EmptyUtil.isNoEmpty(info.getDynamicObject("payeracctcash")))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString(
                        "“委托付款组织”有值时，“结算方式”和“付款账号”不能有值。",
                        "CAS-E-885030", "fi-cas-opplugin", new Object[0]));

            }
        }
    }
}
