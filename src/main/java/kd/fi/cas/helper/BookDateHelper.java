/*
 * Book dates of cashier bills. Before payment, resetBookDate makes a bill's book date its business
 * date (and each entry's e_bookdate, where the entry carries one). On payment or receipt,
 * payBookDate stores the pay date (paydate, payeedate on receipts) and sets the book date: the pay
 * date when the org's cs1052 ("book date follows the pay date") is on, the business date
 * otherwise. For orgs whose bills book their journals (cs105 "0" or "3") the book date is never
 * earlier than the begin date of the start period of the org's cashier initialization.
 */
package kd.fi.cas.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class BookDateHelper {

    public static void resetBookDate(DynamicObject[] bills) {
        if (bills == null) {
            return;
        }
        for (DynamicObject bill : bills) {
            Date bizDate = bill.getDate("bizdate");
            if (bizDate == null) {
                continue;
            }
            bill.set("bookdate", bizDate);
            if (bill.containsProperty("entry")) {
                for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                    if (entry.containsProperty("e_bookdate")) {
                        entry.set("e_bookdate", bizDate);
                    }
                }
            }
        }
    }

    public static void payBookDate(Map<String, Object> syncBookDate, Map<Long, DynamicObject> initCashes,
                                   DynamicObject bill, Date payDate, Map<String, Object> orgParamMap) {
        if (bill == null || payDate == null) {
            return;
        }
        boolean isRecBill = bill.getDataEntityType().getName().startsWith("cas_recbill");
        bill.set(isRecBill ? "payeedate" : "paydate", payDate);
        long orgId = DynamicObjectHelper.getPk(bill, "org");
        String orgKey = String.valueOf(orgId);
        boolean sync = syncBookDate != null && SystemParameterHelper.getBoolean(syncBookDate.get(orgKey));
        Date bookDate = sync || bill.getDate("bizdate") == null ? payDate : bill.getDate("bizdate");
        Object bookMode = orgParamMap == null ? null : orgParamMap.get(orgKey);
        DynamicObject init = initCashes == null ? null : initCashes.get(orgId);
        if (init != null && ("0".equals(bookMode) || "3".equals(bookMode))) {
            DynamicObject startPeriod = PeriodHelper.full(init.getDynamicObject("startperiod"));
            Date startDate = startPeriod == null ? null : startPeriod.getDate("begindate");
            if (startDate != null && bookDate.before(startDate)) {
                bookDate = startDate;
            }
        }
        bill.set("bookdate", bookDate);
    }
}
