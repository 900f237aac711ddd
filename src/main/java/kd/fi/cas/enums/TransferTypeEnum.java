/*
 * Transfer type (transfertype) of a transfer application.
 */
package kd.fi.cas.enums;

public enum TransferTypeEnum {
    /** transfer between accounts of the same name */
    SAME_TRANSFER("1"),
    /** transfer between legal entities */
    MAIN_TRANSFER("2");

    private final String value;

    TransferTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
