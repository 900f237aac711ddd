/*
 * Change state (changestatus) of a payment or agent payment bill.
 */
package kd.fi.cas.enums;

public enum ChangeStatusEnum {
    /** a payment-information change is in process */
    CHANGING("1");

    private final String value;

    ChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
