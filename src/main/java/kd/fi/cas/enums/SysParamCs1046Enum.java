/*
 * Options of system parameter cs1046 (what a payment confirmation may change).
 */
package kd.fi.cas.enums;

public enum SysParamCs1046Enum {
    /** exchange rate of a foreign-currency payment */
    FOREIGN("1"),
    /** cross-currency payment */
    DIFF("2"),
    /** bank fee */
    FEE("3");

    private final String value;

    SysParamCs1046Enum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
