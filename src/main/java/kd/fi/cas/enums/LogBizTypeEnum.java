/*
 * Kind of draft trade written to the draft log.
 */
package kd.fi.cas.enums;

public enum LogBizTypeEnum {
    /** endorsement */
    ENDORSE("endorse"),
    /** receipt of the draft */
    RECEIVEBILL("receivebill"),
    /** payment linked to a schedule */
    RELATEDPAY("relatedpay");

    private final String value;

    LogBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
