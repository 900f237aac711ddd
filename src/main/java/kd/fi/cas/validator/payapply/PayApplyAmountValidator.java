/*
 * Amounts of payment applications: each application row pays a positive amount (e_payeeamount),
 * and a bill not marked as paying in another currency (isdiffcur) pays in the payee's currency
 * (paycurrency equal to payeecurrency).
 */
package kd.fi.cas.validator.payapply;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Checks each application bill on its own and can add up to two messages: one listing every row
 * whose amount is not positive, and one for a currency mismatch on a bill not marked isdiffcur.
 */
public class PayApplyAmountValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("cas_payapplyentry");
            // Row numbers are gathered so the bill gets a single message; rows 1 and 3 failing
            // give the text "1,3".
            List<String> notPositive = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                // signum is 0 for zero and -1 for negatives, so both fail.
                if (rows.get(i).getBigDecimal("e_payeeamount").signum() <= 0) {
                    notPositive.add(String.valueOf(i + 1));
                }
            }
            if (!notPositive.isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("申请明细第%s行：收款金额必须大于0。",
                        "PayApplyAmountValidator_0", "fi-cas-opplugin"), String.join(",", notPositive)));
            }
            DynamicObject payCurrency = bill.getDynamicObject("paycurrency");
            DynamicObject payeeCurrency = bill.getDynamicObject("payeecurrency");
            // The check is skipped when either currency is empty or the bill is marked isdiffcur.
            // The primary keys are compared as strings, so two keys with equal text count as
            // equal.
            if (!bill.getBoolean("isdiffcur") && payCurrency != null && payeeCurrency != null
                    && !Objects.equals(String.valueOf(payCurrency.getPkValue()), String.valueOf(payeeCurrency.getPkValue()))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("付款币别与收款币别不同，但单据未标记为异币别付款。",
                        "PayApplyAmountValidator_1", "fi-cas-opplugin"));
            }
        }
    }
}
