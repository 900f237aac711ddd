/*
 * Result of the automatic match of one selected record under one reconciliation rule: the record
 * id, the rule id, the date window used and the matched pairs (statement ids on the source side,
 * journal ids on the target side).
 */
package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.fi.cas.compare.result.CompareResult;

public class CheckResult {

    private final Object id;

    private final Object ruleId;

    private final Date bizData;

    private final Date bizDataEnd;

    private final boolean unReachData;

    private final List<CompareResult> compareResults = new ArrayList<>();

    public CheckResult(Object id, Object ruleId, Date bizData, Date bizDataEnd, boolean unReachData) {
        this.id = id;
        this.ruleId = ruleId;
        this.bizData = bizData;
        this.bizDataEnd = bizDataEnd;
        this.unReachData = unReachData;
    }

    public Object getId() {
        return id;
    }

    public Object getRuleId() {
        return ruleId;
    }

    public Date getBizData() {
        return bizData;
    }

    public Date getBizDataEnd() {
        return bizDataEnd;
    }

    public boolean getUnReachData() {
        return unReachData;
    }

    public List<CompareResult> getCompareResults() {
        return compareResults;
    }
}
