/*
 * Check of same-name transfer bills (bill type PAYBILL_SYN): the payee is the paying org itself,
 * and the money goes to another of its accounts, so the payee account differs from the payer
 * account.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.util.EmptyUtil;

public class PaymentSynSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            if (BillTypeConstants.PAYBILL_SYN != info.getLong("billtype")) {
                continue;
            }
            if (!AsstActTypeEnum.COMPANY.getValue().equals(info.getString("payeetype"))
                    || info.getLong("payee") != info.getLong("org")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("同名转账是向付款组织自身付款，收款人必须为付款组织。",
                        "PaymentSynSaveValidator_0", "fi-cas-opplugin"));
            }
            DynamicObject payerAcct = info.getDynamicObject("payeracctbank");
            String payeeNum = info.getString("payeebanknum");
            if ((payerAcct != null && payerAcct.getLong("id") == info.getLong("payeeacctbank"))
                    || (payerAcct != null && EmptyUtil.isNoEmpty(payeeNum) && payeeNum.equals(payerAcct.getString("bankaccountnumber")))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("同名转账的收款账户不能与付款账户相同。",
                        "PaymentSynSaveValidator_1", "fi-cas-opplugin"));
            }
        }
    }
}
