/*
 * Business types (biztype) of receiving types.
 */
package kd.fi.cas.enums;

public enum RecBizTypeEnum {
    /** receiving on behalf of another organisation */
    AGENT_RECEIVING("103");

    private final String value;

    RecBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
