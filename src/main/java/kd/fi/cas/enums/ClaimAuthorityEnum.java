/*
 * Who may claim a receipt claim notice (claimtype of its authority rows).
 */
package kd.fi.cas.enums;

public enum ClaimAuthorityEnum {
    /** one user */
    USER("user"),
    /** a user group */
    USERGROUP("usergroup"),
    /** the users of an organisation */
    USERORG("org"),
    /** the holders of a role */
    ROLER("role");

    private final String value;

    ClaimAuthorityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
