/*
 * Handling state (handlestatus / e_handlestatus) of a claim.
 */
package kd.fi.cas.enums;

public enum ClaimHandleStatusEnum {
    /** not handled */
    NOTCLAIM("0"),
    /** handled */
    CLAIMED("1");

    private final String value;

    ClaimHandleStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
