/*
 * Accounting periods (bd_period: begindate, enddate, periodtype, isadjustperiod) as the cashier
 * uses them: the period of a date for an org (of the period type on the org's cashier
 * initialization cas_cashmgtinit, any type when none is set), the period before a given one of
 * the same type, and the order of two periods by their begin dates.
 */
package kd.fi.cas.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PeriodHelper {

    public static final String PERIOD_ENTITY = "bd_period";

    public static DynamicObject getPeriodById(long periodId) {
        return periodId == 0 ? null : BusinessDataServiceHelper.loadSingle(periodId, PERIOD_ENTITY);
    }

    /** The org's cashier initialization record (cas_cashmgtinit), null when the org has none. */
    public static DynamicObject getCasInitInfo(long orgId) {
        return BusinessDataServiceHelper.loadSingle(SystemStatusCtrolHelper.INIT_ENTITY, "*",
                new QFilter[]{new QFilter("org.id", "=", orgId)});
    }

    /** The ordinary (not adjusting) period of the org's period type that holds the date. */
    public static DynamicObject getPeriodByDate(long orgId, Date date) {
        if (date == null) {
            return null;
        }
        DynamicObject init = getCasInitInfo(orgId);
        long periodTypeId = init == null ? 0L : DynamicObjectHelper.getPk(init, "periodtype");
        DynamicObject found = null;
        for (DynamicObject period : BusinessDataServiceHelper.load(PERIOD_ENTITY, "*", new QFilter[0])) {
            if (period.getBoolean("isadjustperiod")
                    || (periodTypeId != 0 && DynamicObjectHelper.getPk(period, "periodtype") != periodTypeId)) {
                continue;
            }
            Date begin = period.getDate("begindate");
            Date end = period.getDate("enddate");
            if (begin != null && end != null && !date.before(begin) && !date.after(end)) {
                found = period;
                break;
            }
        }
        return found;
    }

    /** The period of the same type that comes right before the given one. */
    public static DynamicObject getPrevPeriod(long periodId) {
        return prev(periodId, false);
    }

    /** The ordinary (not adjusting) period of the same type that comes right before the given one. */
    public static DynamicObject getPrevPeriodNotAdjustPeriod(long periodId) {
        return prev(periodId, true);
    }

    private static DynamicObject prev(long periodId, boolean skipAdjust) {
        DynamicObject current = getPeriodById(periodId);
        if (current == null || current.getDate("begindate") == null) {
            return null;
        }
        Date begin = current.getDate("begindate");
        long typeId = DynamicObjectHelper.getPk(current, "periodtype");
        DynamicObject prev = null;
        for (DynamicObject period : BusinessDataServiceHelper.load(PERIOD_ENTITY, "*", new QFilter[0])) {
            Date periodBegin = period.getDate("begindate");
            if (periodBegin == null || !periodBegin.before(begin)
                    || DynamicObjectHelper.getPk(period, "periodtype") != typeId
                    || (skipAdjust && period.getBoolean("isadjustperiod"))) {
                continue;
            }
            if (prev == null || periodBegin.after(prev.getDate("begindate"))) {
                prev = period;
            }
        }
        return prev;
    }

    /** Whether period begins before other; either missing gives false. */
    public static boolean before(DynamicObject period, DynamicObject other) {
        DynamicObject first = full(period);
        DynamicObject second = full(other);
        if (first == null || second == null || first.getDate("begindate") == null || second.getDate("begindate") == null) {
            return false;
        }
        return first.getDate("begindate").before(second.getDate("begindate"));
    }

    /** The period with its dates: the given object when it carries them, else the stored period. */
    static DynamicObject full(DynamicObject period) {
        if (period == null || period.containsProperty("begindate")) {
            return period;
        }
        return getPeriodById(DynamicObjectHelper.toId(period.getPkValue()));
    }
}
