/*
 * Settlement type (settlementtype) of a settle type: the category's text code. The four draft
 * kinds take "1" bank draft, "2" commercial draft, "5" draft and "6" promissory note (the draft
 * codes RecDraftSaveValidator lists); the others: "3" cheque, "4" cash, "7" letter of credit,
 * "8" letter of credit opening, "9" digital currency wallet, "10" virtual, "11" linkage payment
 * (LinkagePaymentHelper); "0" is a plain bank transfer.
 */
package kd.fi.cas.enums;

public enum SettleMentTypeEnum {
    /** cash */
    MONEY("4"),
    /** bank draft */
    BANK("1"),
    /** commercial draft */
    BUSINESS("2"),
    /** cheque */
    CHECK("3"),
    /** letter of credit */
    CREDIT("7"),
    /** letter of credit, opening */
    CREDITOPEN("8"),
    /** draft */
    DRAFT("5"),
    /** promissory note */
    PROMISSORY("6"),
    /** digital currency wallet */
    DCEP("9"),
    /** virtual settlement (no money moves) */
    VIRTUAL("10");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
