/*
 * Fills the payment type (e_paymenttype) of payment bill entries and the receiving type
 * (e_receivingtype) of receipt entries that have none with the type on the bill's header.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class PayAndRecFillTypeHelper {

    public static void fillpayMentBillEntryType(DynamicObject payBill) {
        fill(payBill, "paymenttype", "e_paymenttype");
    }

    public static void fillReceBillEntryType(DynamicObject recBill) {
        fill(recBill, "receivingtype", "e_receivingtype");
    }

    private static void fill(DynamicObject bill, String headType, String entryType) {
        DynamicObject type = bill.getDynamicObject(headType);
        if (type == null) {
            return;
        }
        for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
            if (entry.getDynamicObject(entryType) == null) {
                entry.set(entryType, type);
            }
        }
    }
}
