/*
 * Business types (biztype) of payment and receiving types.
 */
package kd.fi.cas.enums;

public enum PayAndRecBizTypeEnum {
    /** collection by the settlement centre */
    SETTLCENTER_COLLECT("104"),
    /** funds sent up */
    FUNDS_UP("204");

    private final String value;

    PayAndRecBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
