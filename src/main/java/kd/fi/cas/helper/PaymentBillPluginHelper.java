/*
 * Payment identification of cashier bills: the bill's payment identify (paymentidentify, stored in
 * cas_paymentidentify) has the type "0" for an active payment, which the cashier carries out
 * (through the bank interface or the settlement center), and "1" for a passive payment, which the
 * bank has already made and the cashier only confirms. A bill without one is an active payment.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PaymentBillPluginHelper {

    private static final String ACTIVE = "0";
    private static final String PASSIVE = "1";

    private static String identifyType(DynamicObject bill) {
        DynamicObject identify = bill.getDynamicObject("paymentidentify");
        if (identify == null) {
            return ACTIVE;
        }
        if (!identify.containsProperty("type")) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(identify.getPkValue(), "cas_paymentidentify");
            identify = stored == null ? identify : stored;
        }
        String type = identify.getString("type").trim();
        return type.isEmpty() ? ACTIVE : type;
    }

    /** An active payment. */
    public static boolean paymentIdentify(DynamicObject bill) {
        return ACTIVE.equals(identifyType(bill));
    }

    /** A passive payment. */
    public static boolean payIdentify(DynamicObject bill) {
        return PASSIVE.equals(identifyType(bill));
    }

    /** The bill's settle type (draft, cheque or promissory note) needs its drafts selected. */
    public static boolean needSelectedDraft(DynamicObject bill) {
        return !DraftHelper.getKey(bill.getDynamicObject("settletype")).isEmpty();
    }
}
