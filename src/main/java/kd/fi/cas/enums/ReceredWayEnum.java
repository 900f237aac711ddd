/*
 * Way a bank flow was recognised or matched (receredway).
 */
package kd.fi.cas.enums;

public enum ReceredWayEnum {
    /** by hand */
    HAND("hand"),
    /** by hand, merged */
    HANDMERGE("handmerge"),
    /** by rule */
    RULE("rule"),
    /** automatic match */
    AUTOMATCH("automatch"),
    /** match by hand */
    HANDMATCH("handmatch"),
    /** match with difference */
    DIFFERMATCH("differmatch"),
    /** reverse match */
    REVERSEMATCH("reversematch"),
    /** single match */
    SINGLEMATCH("singlematch"),
    /** bank-enterprise payment */
    BEIPAY("beipay");

    private final String value;

    ReceredWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
