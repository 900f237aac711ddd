/*
 * Operation on a draft lock written to the draft log.
 */
package kd.fi.cas.enums;

public enum LogOperateTypeEnum {
    /** trade completed */
    COMPLETE("complete"),
    /** lock released by a delete */
    DELETE("delete");

    private final String value;

    LogOperateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
