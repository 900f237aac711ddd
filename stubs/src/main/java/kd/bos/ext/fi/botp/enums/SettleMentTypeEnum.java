/*
 * Stand-in for the host platform: the kinds of settlement type (bd_settlementtype.settlementtype);
 * each value is the kind's name.
 */
package kd.bos.ext.fi.botp.enums;

public enum SettleMentTypeEnum {
    BANK, CHECK, DRAFT, PROMISSORY, BUSINESS;

    public String getValue() {
        return name();
    }
}
