/*
 * Status of the cashier (cash management) of organizations, read from their initialization
 * records (cas_cashmgtinit: org, isfinishinit, startperiod, currentperiod, standardcurrency,
 * exratetable, periodtype): whether an org finished its initialization, its current period and the
 * move back to the period before (anti-checkout), its standard currency and exchange-rate table,
 * and which orgs already enabled bank reconciliation (cas_rec_edc).
 */
package kd.fi.cas.helper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SystemStatusCtrolHelper {

    public static final String INIT_ENTITY = "cas_cashmgtinit";

    /** The initialization record of each org that has one, keyed by org id. */
    public static Map<Long, DynamicObject> loadCashMgtInit(Set<Long> orgIds) {
        Map<Long, DynamicObject> inits = new LinkedHashMap<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return inits;
        }
        for (DynamicObject init : BusinessDataServiceHelper.load(INIT_ENTITY, "*",
                new QFilter[]{new QFilter("org.id", "in", orgIds)})) {
            inits.putIfAbsent(DynamicObjectHelper.getPk(init, "org"), init);
        }
        return inits;
    }

    /** The same records keyed by the org id as text. */
    public static Map<String, DynamicObject> getSystemStatusCtrol(Set<Long> orgIds) {
        Map<String, DynamicObject> inits = new LinkedHashMap<>();
        loadCashMgtInit(orgIds).forEach((orgId, init) -> inits.put(String.valueOf(orgId), init));
        return inits;
    }

    /** The records of the orgs that finished their initialization, keyed by org id. */
    public static Map<Long, DynamicObject> loadFinishInits(Set<Long> orgIds) {
        Map<Long, DynamicObject> inits = loadCashMgtInit(orgIds);
        inits.values().removeIf(init -> !isInitEnable(init));
        return inits;
    }

    public static boolean isInitEnable(DynamicObject init) {
        return init != null && init.getBoolean("isfinishinit");
    }

    public static boolean isInitEnable(long orgId) {
        return isInitEnable(PeriodHelper.getCasInitInfo(orgId));
    }

    public static String getNotInitMsg(String orgName) {
        return String.format(ResManager.loadKDString("组织“%s”未结束出纳初始化。",
                "SystemStatusCtrolHelper_0", "fi-cas-business"), orgName);
    }

    /** The org's current period with its dates, null without one. */
    public static DynamicObject getCurrentPeriod(long orgId) {
        DynamicObject init = PeriodHelper.getCasInitInfo(orgId);
        return init == null ? null : PeriodHelper.full(init.getDynamicObject("currentperiod"));
    }

    /**
     * Moves the org's current period back to the ordinary period before it and stores that on the
     * initialization record; gives that period, or null (nothing changed) when there is none.
     */
    public static DynamicObject moveToPrevPeriod(long orgId) {
        DynamicObject init = PeriodHelper.getCasInitInfo(orgId);
        if (init == null || init.getDynamicObject("currentperiod") == null) {
            return null;
        }
        long currentId = DynamicObjectHelper.getPk(init, "currentperiod");
        DynamicObject prev = PeriodHelper.getPrevPeriodNotAdjustPeriod(currentId);
        if (prev != null) {
            init.set("currentperiod", prev);
            SaveServiceHelper.save(new DynamicObject[]{init});
        }
        return prev;
    }

    /** The standard currency on each org's initialization record, keyed by org id. */
    public static Map<Long, DynamicObject> getStandardCurrencyByOrgIds(Set<Long> orgIds) {
        return field(orgIds, "standardcurrency");
    }

    /** The exchange-rate table on each org's initialization record, keyed by org id. */
    public static Map<Long, DynamicObject> getExrateTable(Set<Long> orgIds) {
        return field(orgIds, "exratetable");
    }

    private static Map<Long, DynamicObject> field(Set<Long> orgIds, String prop) {
        Map<Long, DynamicObject> values = new LinkedHashMap<>();
        loadCashMgtInit(orgIds).forEach((orgId, init) -> {
            if (init.getDynamicObject(prop) != null) {
                values.put(orgId, init.getDynamicObject(prop));
            }
        });
        return values;
    }

    /** The orgs among the given ones that already enabled bank reconciliation. */
    public static Set<Long> getExistRecEdcOrgIds(Set<Long> orgIds) {
        Set<Long> found = new HashSet<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return found;
        }
        for (DynamicObject recEdc : BusinessDataServiceHelper.load("cas_rec_edc", "id,org",
                new QFilter[]{new QFilter("org.id", "in", orgIds)})) {
            found.add(DynamicObjectHelper.getPk(recEdc, "org"));
        }
        return found;
    }
}
