/*
 * Bank-side payment state of an agent payment entry (paystatus), as the bank interface reports it.
 */
package kd.fi.cas.enums;

public enum BeBillStatusEnum {
    /** waiting for the bank */
    OP("OP"),
    /** submission to the bank failed */
    OF("OF"),
    /** transaction succeeded */
    TS("TS"),
    /** transaction failed */
    TF("TF");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
