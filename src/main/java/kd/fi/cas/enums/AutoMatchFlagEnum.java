/*
 * Match (settle) state of a payment or receipt bill against bank flows, kept in matchflag / entrymatchflag.
 */
package kd.fi.cas.enums;

public enum AutoMatchFlagEnum {
    /** not matched yet */
    NONE("0"),
    /** fully matched */
    ALL("1"),
    /** partly matched */
    SOME("2"),
    /** no match needed */
    NONEED("3"),
    /** match failed */
    ERROR("4");

    private final String value;

    AutoMatchFlagEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
