/*
 * Recognition state (receredtype) of a bank flow.
 */
package kd.fi.cas.enums;

public enum ReceredtypeEnum {
    /** waiting to be confirmed */
    Pending("0");

    private final String value;

    ReceredtypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
