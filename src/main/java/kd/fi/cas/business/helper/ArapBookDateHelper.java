/*
 * Book dates on the receivable/payable side. A payment or receipt bill that settles AR/AP bills
 * (its source bill, or an entry's core bill, is an ar_ or ap_ bill) is also booked by the AR/AP
 * module, which cannot book before its own current period: ap_init for payments, ar_init for
 * receipts (org, currentperiod.begindate). The AR/AP book date is the bill's book date (else its
 * business date), moved up to the start of that period when it lies before it.
 */
package kd.fi.cas.business.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ArapBookDateHelper {

    private ArapBookDateHelper() {
    }

    /**
     * 获取应收应付记账日期
     *
     * @return bill id to AR/AP book date, for the bills linked to AR/AP bills only
     */
    public static Map<Long, Date> getArapBookDateByBills(DynamicObject[] bills) {
        Map<Long, Date> result = new HashMap<>();
        if (bills == null || bills.length == 0) {
            return result;
        }
        Set<Long> orgIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            if (isArapBill(bill) && bill.getDynamicObject("org") != null) {
                orgIds.add(bill.getDynamicObject("org").getLong("id"));
            }
        }
        if (orgIds.isEmpty()) {
            return result;
        }
        boolean isRec = "cas_recbill".equals(bills[0].getDataEntityType().getName());
        Map<Long, Date> periodStart = new HashMap<>();
        for (DynamicObject init : BusinessDataServiceHelper.load(isRec ? "ar_init" : "ap_init", "id,org,currentperiod",
                new QFilter[]{new QFilter("org.id", "in", orgIds)})) {
            DynamicObject period = init.getDynamicObject("currentperiod");
            if (init.getDynamicObject("org") != null && period != null && period.getDate("begindate") != null) {
                periodStart.put(init.getDynamicObject("org").getLong("id"), period.getDate("begindate"));
            }
        }
        for (DynamicObject bill : bills) {
            if (!isArapBill(bill) || bill.getDynamicObject("org") == null) {
                continue;
            }
            Date date = bill.getDate("bookdate") != null ? bill.getDate("bookdate") : bill.getDate("bizdate");
            Date begin = periodStart.get(bill.getDynamicObject("org").getLong("id"));
            if (date == null || (begin != null && date.before(begin))) {
                date = begin;
            }
            if (date != null) {
                result.put(bill.getLong("id"), date);
            }
        }
        return result;
    }

    /** Moves the book date of each bill up to its AR/AP book date when that one is later. */
    public static void applyArapBookDateToBills(DynamicObject[] bills, Map<Long, Date> arapBookDateMap) {
        if (bills == null || arapBookDateMap == null || arapBookDateMap.isEmpty()) {
            return;
        }
        for (DynamicObject bill : bills) {
            Date arapDate = arapBookDateMap.get(bill.getLong("id"));
            Date bookDate = bill.getDate("bookdate");
            if (arapDate != null && (bookDate == null || bookDate.before(arapDate))) {
                bill.set("bookdate", arapDate);
            }
        }
    }

    private static boolean isArapBill(DynamicObject bill) {
        if (isArapEntity(bill.getString("sourcebilltype"))) {
            return true;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            if (isArapEntity(row.getString("e_corebilltype"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isArapEntity(String entity) {
        return entity != null && (entity.startsWith("ar_") || entity.startsWith("ap_"));
    }
}
