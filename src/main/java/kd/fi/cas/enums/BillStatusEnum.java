/*
 * Bill status (billstatus) of the cash bills.
 */
package kd.fi.cas.enums;

public enum BillStatusEnum {
    /** saved */
    SAVE("A"),
    /** submitted */
    SUBMIT("B"),
    /** audited */
    AUDIT("C"),
    /** paid / received */
    PAY("D"),
    /** payment in process at the bank */
    BEING("E"),
    /** charged back by the bank */
    CHARGEBANK("F"),
    /** void */
    DEAD("G"),
    /** draft (bill of exchange) being processed */
    DRAFTING("H");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
