/*
 * Flow direction (direction) of a fund flow item.
 */
package kd.fi.cas.enums;

public enum DirectionEnum {
    /** inflow or outflow */
    INOROUT("3");

    private final String value;

    DirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
