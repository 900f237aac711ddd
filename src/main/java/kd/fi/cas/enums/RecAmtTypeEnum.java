/*
 * Amount the receipt bill's trading tax is based on (system parameter).
 */
package kd.fi.cas.enums;

public enum RecAmtTypeEnum {
    /** receivable amount */
    RECEIVABLEAMT("1");

    private final String value;

    RecAmtTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
