/*
 * Refuses payment applications that are frozen (isfreeze): a frozen bill may not be saved or
 * submitted until it is unfrozen. The stored flag counts, so a bill cannot be unfrozen by the data
 * it is saved with.
 */
package kd.fi.cas.validator.payapply;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.cas.validator.PaymentBillIsFreezeValidator;

public class PayApplyIsFreezeValidator extends PaymentBillIsFreezeValidator {

    @Override
    protected String frozenMessage() {
        return ResManager.loadKDString("付款申请单%s已冻结。", "PayApplyIsFreezeValidator_0", "fi-cas-opplugin");
    }
}
