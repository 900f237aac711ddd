/*
 * Kind of a payment-information change bill (chgtype).
 */
package kd.fi.cas.enums;

public enum ChgTypeEnum {
    /** change of the receiving information */
    RECCHG("recchg");

    private final String value;

    ChgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
