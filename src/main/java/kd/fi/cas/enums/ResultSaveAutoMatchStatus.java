/*
 * State (matchstatus) of an automatic match result.
 */
package kd.fi.cas.enums;

public enum ResultSaveAutoMatchStatus {
    /** matched */
    AlMATCH("1");

    private final String value;

    ResultSaveAutoMatchStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
