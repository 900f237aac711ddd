/*
 * Ids of the preset payment bill types (bos_billtype).
 */
package kd.fi.cas.consts;

public final class BillTypeConstants {

    /** purchase payment */
    public static final Long PAYBILL_PUR = 101L;
    /** other payment */
    public static final Long PAYBILL_OTR = 102L;
    /** cash payment */
    public static final Long PAYBILL_CASH = 103L;
    /** transfer between accounts of the same name */
    public static final Long PAYBILL_SYN = 104L;

    private BillTypeConstants() {
    }
}
