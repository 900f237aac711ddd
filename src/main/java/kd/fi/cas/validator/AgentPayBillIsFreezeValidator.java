/*
 * Refuses agent pay bills that are frozen (isfreeze): a frozen bill may not be saved or audited
 * until it is unfrozen. The stored flag counts, so a bill cannot be unfrozen by the data it is
 * saved with.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.resource.ResManager;

public class AgentPayBillIsFreezeValidator extends PaymentBillIsFreezeValidator {

    @Override
    protected String frozenMessage() {
        return ResManager.loadKDString("代发单%s已冻结。", "AgentPayBillIsFreezeValidator_0", "fi-cas-opplugin");
    }
}
