/*
 * Stand-in for the host platform: the kinds of settlement type (bd_settlementtype.settlementtype);
 * each value is the kind's text code: "1" bank draft, "2" commercial draft, "3" cheque, "5" draft,
 * "6" promissory note (the same codes as the cashier's own settlement type enum).
 */
package kd.bos.ext.fi.botp.enums;

public enum SettleMentTypeEnum {
    BANK("1"), CHECK("3"), DRAFT("5"), PROMISSORY("6"), BUSINESS("2");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
