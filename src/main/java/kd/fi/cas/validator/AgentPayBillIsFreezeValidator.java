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
        return ResManager.loadKDString("The agent pay bill %s is frozen.", "AgentPayBillIsFreezeValidator_0", "fi-cas-opplugin");
    }
}
