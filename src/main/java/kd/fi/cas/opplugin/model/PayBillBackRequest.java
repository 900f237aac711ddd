/*
 * Request to the payment schedule service to take back a payment bill that was sent back: the bill,
 * its settlement type, its drafts, the schedule rows it paid, the reason and the amount sent back per
 * schedule row.
 */
package kd.fi.cas.opplugin.model;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class PayBillBackRequest {

    private Long backPayBillId;
    private String payBillType;
    private List<Long> draftIds;
    private List<Object> schDataIdList;
    private String reason;
    private Map<Long, BigDecimal> backPayAmount;

    public Long getBackPayBillId() {
        return backPayBillId;
    }

    public void setBackPayBillId(Long backPayBillId) {
        this.backPayBillId = backPayBillId;
    }

    public String getPayBillType() {
        return payBillType;
    }

    public void setPayBillType(String payBillType) {
        this.payBillType = payBillType;
    }

    public List<Long> getDraftIds() {
        return draftIds;
    }

    public void setDraftIds(List<Long> draftIds) {
        this.draftIds = draftIds;
    }

    public List<Object> getSchDataIdList() {
        return schDataIdList;
    }

    public void setSchDataIdList(List<Object> schDataIdList) {
        this.schDataIdList = schDataIdList;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Map<Long, BigDecimal> getBackPayAmount() {
        return backPayAmount;
    }

    public void setBackPayAmount(Map<Long, BigDecimal> backPayAmount) {
        this.backPayAmount = backPayAmount;
    }
}
