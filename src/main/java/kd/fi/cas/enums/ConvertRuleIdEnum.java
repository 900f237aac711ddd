/*
 * Conversion (push) rules used by the cash bills, by rule id.
 */
package kd.fi.cas.enums;

public enum ConvertRuleIdEnum {
    /** receipt claim notice to receipt bill, for the coordinated (other organisation) receipt */
    RULE_CLAIM_TO_REC_COORDINATION("cas_claimcenterbill_to_cas_recbill_coordination");

    private final String ruleId;

    ConvertRuleIdEnum(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleId() {
        return ruleId;
    }
}
