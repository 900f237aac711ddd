/*
 * Red-reversal mark (hotaccount) of a bill.
 */
package kd.fi.cas.enums;

public enum HotAccountEnum {
    /** the original bill, reversed */
    HOTEDBILL("1"),
    /** the reversal bill */
    HOTBILL("2");

    private final String value;

    HotAccountEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
