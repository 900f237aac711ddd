/*
 * Helpers on draft bills (bills of exchange, promissory notes) held by the treasury.
 */
package kd.fi.cas.util;

public final class DraftBillUtils {

    private DraftBillUtils() {
    }

    /** True for a payable draft (rptype "paybill"), false for a receivable one. */
    public static boolean isPayBill(String rpType) {
        return "paybill".equals(rpType);
    }
}
