/*
 * Receiving way (paymentterm) of a cross-border agent payment row.
 */
package kd.fi.cas.enums;

public enum ProceedsTypeEnum {
    /** bank account */
    ZERO("0"),
    /** FPS account */
    ONE("1"),
    /** mobile number */
    TWO("2"),
    /** e-mail address */
    three("3");

    private final String value;

    ProceedsTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
