/*
 * Operation helpers: whether an operation was started from a bill's view (its form or list) by a
 * user, which the view marks with the option variable "fromview" = "true" (operations started by
 * code or other services carry none), and copying the book dates of booked journals onto their
 * bills.
 */
package kd.fi.cas.opplugin.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public class BillOperateHelper {

    public static final String FROM_VIEW = "fromview";

    public static boolean isFromView(OperateOption option) {
        return option != null && option.containsVariable(FROM_VIEW) && "true".equals(option.getVariableValue(FROM_VIEW));
    }

    /** Gives each bill the book date of its journal (bill id -> book date), where it has one. */
    public static void setBookDate(Map<Long, Date> journalBookDates, DynamicObject[] bills) {
        if (journalBookDates == null || bills == null) {
            return;
        }
        for (DynamicObject bill : bills) {
            Date bookDate = journalBookDates.get(bill.getLong("id"));
            if (bookDate != null) {
                bill.set("bookdate", bookDate);
            }
        }
    }
}
