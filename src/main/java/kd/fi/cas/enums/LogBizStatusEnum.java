/*
 * State of a draft trade written to the draft log.
 */
package kd.fi.cas.enums;

public enum LogBizStatusEnum {
    /** in process */
    PROCESS("process");

    private final String value;

    LogBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
