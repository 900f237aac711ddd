/*
 * Kind of a claim bill (claimtype).
 */
package kd.fi.cas.enums;

public enum ClaimTypeEnum {
    /** claim */
    CLAIM("0"),
    /** change of a confirmed claim */
    CHANGE("1"),
    /** appeal */
    APPEAL("2"),
    /** adjustment */
    ADJUST("3");

    private final String value;

    ClaimTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
