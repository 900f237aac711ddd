/*
 * Submit check of the fields a payment depends on by its settle type: a bill settled by transfer
 * (any settle type but cash and the draft kinds: drafts, cheques, promissory notes) needs the
 * payee's account number: on a payment bill payeebanknum, on an agent payment bill each row's
 * payeeacctbank.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.util.EmptyUtil;

public class PaymentDynamicValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObject settleType = info.getDynamicObject("settletype");
            if (settleType == null || BaseDataHelper.isSettleTypeCash(settleType) || !DraftHelper.getKey(settleType).isEmpty()) {
                continue;
            }
            if (AgentPayBillHelper.ENTITY.equals(info.getDataEntityType().getName())) {
                int rowNo = 0;
                for (DynamicObject row : info.getDynamicObjectCollection("entry")) {
                    rowNo++;
                    if (EmptyUtil.isEmpty(row.getString("payeeacctbank"))) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行须填写收款账号。",
                                "PaymentDynamicValidator_1", "fi-cas-opplugin"), rowNo));
                    }
                }
            } else if (EmptyUtil.isEmpty(info.getString("payeebanknum"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("结算方式为转账的单据须填写收款账号。",
                        "PaymentDynamicValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
