/*
 * One matched group of the automatic bank reconciliation under one rule: the bank statement lines
 * (source) and the bank journal lines (target) that match each other.
 */
package kd.fi.cas.compare.result;

import java.util.Set;

public class CompareResult {

    private final Object ruleId;
    private final Set<Object> srcIdSet;
    private final Set<Object> tarIdSet;

    public CompareResult(Object ruleId, Set<Object> srcIdSet, Set<Object> tarIdSet) {
        this.ruleId = ruleId;
        this.srcIdSet = srcIdSet;
        this.tarIdSet = tarIdSet;
    }

    public Object getRuleId() {
        return ruleId;
    }

    public Set<Object> getSrcIdSet() {
        return srcIdSet;
    }

    public Set<Object> getTarIdSet() {
        return tarIdSet;
    }

    @Override
    public String toString() {
        return "CompareResult{ruleId=" + ruleId + ", src=" + srcIdSet + ", tar=" + tarIdSet + "}";
    }
}
