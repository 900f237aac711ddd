/*
 * Claim state (claimstatus) of a receipt claim notice.
 */
package kd.fi.cas.enums;

public enum ClaimStatusEnum {
    /** waiting to be claimed */
    WAIT("0"),
    /** partly claimed */
    PART("1"),
    /** claimed */
    CLAIMED("2"),
    /** confirmed */
    SURE("3"),
    /** being changed */
    CHANGE("4"),
    /** under appeal */
    APPEAL("5");

    private final String value;

    ClaimStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
