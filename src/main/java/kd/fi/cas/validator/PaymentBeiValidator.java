/*
 * Submit check of bills paid through the bank-enterprise channel (paymentchannel "bei"): the bank
 * is told whom to pay, so the payer bank account, the payee name and the payee account number are
 * required.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.util.EmptyUtil;

public class PaymentBeiValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // An entrusted bill is paid by the entrusted org, not by this bill.
            if (!PaymentChannelEnum.BEI.getValue().equals(info.getString("paymentchannel"))
                    || EmptyUtil.isNoEmpty(info.getDynamicObject("entrustorg"))) {
                continue;
            }
            if (EmptyUtil.isEmpty(info.getDynamicObject("payeracctbank"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("银企互联付款须填写付款银行账户。",
                        "PaymentBeiValidator_0", "fi-cas-opplugin"));
            }
            if (EmptyUtil.isEmpty(info.getString("payeename")) || EmptyUtil.isEmpty(info.getString("payeebanknum"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("银企互联付款须填写收款人名称和收款账号。",
                        "PaymentBeiValidator_1", "fi-cas-opplugin"));
            }
        }
    }
}
