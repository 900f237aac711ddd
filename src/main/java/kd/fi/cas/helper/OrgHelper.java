/*
 * Organizations (bos_org) and their base currency, which is the standard currency set on the
 * org's cashier initialization (cas_cashmgtinit).
 */
package kd.fi.cas.helper;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgHelper {

    public static DynamicObject getOrgById(long orgId) {
        return BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
    }

    /** The org's base currency, null when the org has no initialization or no currency on it. */
    public static DynamicObject getBaseCurrency(long orgId) {
        return SystemStatusCtrolHelper.getStandardCurrencyByOrgIds(Collections.singleton(orgId)).get(orgId);
    }
}
