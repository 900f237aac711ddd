/*
 * Business type (businesstype) of a digital-currency payment.
 */
package kd.fi.cas.enums;

public enum PayBusinessTypeEnum {
    /** wallet top-up */
    WALLETUP("walletup"),
    /** wallet cash deposit */
    WALLETESSAY("walletessay"),
    /** wallet transfer */
    WALLETTRANSFER("wallettransfer");

    private final String value;

    PayBusinessTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
