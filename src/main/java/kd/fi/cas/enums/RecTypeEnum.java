/*
 * Business nature (biztype) of a receipt bill.
 */
package kd.fi.cas.enums;

public enum RecTypeEnum {
    /** sales receipt */
    SalesRec("0"),
    /** other receipt */
    OtherRec("1");

    private final String value;

    RecTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
