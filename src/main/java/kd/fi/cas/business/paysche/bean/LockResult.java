/*
 * Outcome of a draft lock request for one source bill: whether it succeeded, and the draft log record
 * written for each draft (draft id to log id).
 */
package kd.fi.cas.business.paysche.bean;

import java.util.HashMap;
import java.util.Map;

public class LockResult {

    private Long sourceBillId;
    private boolean success;
    private Map<Long, Long> billIdLogIdMap = new HashMap<>();

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<Long, Long> getBillIdLogIdMap() {
        return billIdLogIdMap;
    }

    public void setBillIdLogIdMap(Map<Long, Long> billIdLogIdMap) {
        this.billIdLogIdMap = billIdLogIdMap;
    }
}
