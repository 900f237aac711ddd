/*
 * Settlement type (settlementtype) of a settle type.
 */
package kd.fi.cas.enums;

public enum SettleMentTypeEnum {
    /** cash */
    MONEY("MONEY"),
    /** bank draft */
    BANK("BANK"),
    /** commercial draft */
    BUSINESS("BUSINESS"),
    /** cheque */
    CHECK("CHECK"),
    /** letter of credit */
    CREDIT("CREDIT"),
    /** letter of credit, opening */
    CREDITOPEN("CREDITOPEN"),
    /** draft */
    DRAFT("DRAFT"),
    /** promissory note */
    PROMISSORY("PROMISSORY"),
    /** digital currency wallet */
    DCEP("DCEP"),
    /** virtual settlement (no money moves) */
    VIRTUAL("VIRTUAL");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
