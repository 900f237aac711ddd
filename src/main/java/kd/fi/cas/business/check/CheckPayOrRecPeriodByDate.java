/*
 * Checks a bill's business date against the current period of its organization's cash
 * management (cas_cashmgtinit: currentperiod, else startperiod). Only bills whose billstatus comes
 * before the given status are checked (a bill already past it, e.g. an audited bill pushed from
 * upstream, is left alone). Bills without an org, a business date or an org set-up are left out of
 * the result, which callers treat as passing.
 */
package kd.fi.cas.business.check;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.DateUtils;

public class CheckPayOrRecPeriodByDate {

    private CheckPayOrRecPeriodByDate() {
    }

    /**
     * 校验业务日期是否在当前期间之前
     *
     * @param business   "pay", "rec" or "exchange": the kind of bill; every kind keeps its org in org and its date in bizdate
     * @param billStatus bills whose status is before this one are checked
     * @param dataEntities the bills
     * @return bill id to true when the date is in or after the org's current period, false before
     */
    public static Map<Long, Boolean> checkByBusiness(String business, String billStatus, ExtendedDataEntity[] dataEntities) {
        Map<Long, Boolean> result = new HashMap<>();
        if (dataEntities == null || dataEntities.length == 0) {
            return result;
        }
        Set<Long> orgIds = new HashSet<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject org = dataEntity.getDataEntity().getDynamicObject("org");
            if (org != null) {
                orgIds.add(org.getLong("id"));
            }
        }
        if (orgIds.isEmpty()) {
            return result;
        }
        Map<Long, Date> periodStart = new HashMap<>();
        DynamicObject[] inits = BusinessDataServiceHelper.load("cas_cashmgtinit", "id,org,startperiod,currentperiod",
                new QFilter[]{new QFilter("org.id", "in", orgIds)});
        for (DynamicObject init : inits) {
            DynamicObject period = init.getDynamicObject("currentperiod");
            if (period == null) {
                period = init.getDynamicObject("startperiod");
            }
            if (period != null && period.getDate("begindate") != null && init.getDynamicObject("org") != null) {
                periodStart.put(init.getDynamicObject("org").getLong("id"), period.getDate("begindate"));
            }
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String status = bill.getString("billstatus");
            if (billStatus != null && status != null && !status.isEmpty() && status.compareTo(billStatus) >= 0) {
                continue;
            }
            DynamicObject org = bill.getDynamicObject("org");
            Date bizDate = bill.getDate("bizdate");
            Date begin = org == null ? null : periodStart.get(org.getLong("id"));
            if (bizDate == null || begin == null) {
                continue;
            }
            result.put(bill.getLong("id"), !DateUtils.truncateDate(bizDate).before(DateUtils.truncateDate(begin)));
        }
        return result;
    }
}
