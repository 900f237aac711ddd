/*
 * Who bears the bank fee of a payment (feepayer).
 */
package kd.fi.cas.enums;

public enum FeePayerEnum {
    /** the receiver */
    REC("rec");

    private final String value;

    FeePayerEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
