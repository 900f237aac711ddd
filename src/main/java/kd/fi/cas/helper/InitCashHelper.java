/*
 * Cashier initialization records (cas_cashmgtinit) of organizations.
 */
package kd.fi.cas.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class InitCashHelper {

    /** The initialization record of each org that has one, keyed by org id. */
    public static Map<Long, DynamicObject> getCashInitByOrgs(Set<Long> orgIds) {
        return SystemStatusCtrolHelper.loadCashMgtInit(orgIds);
    }
}
