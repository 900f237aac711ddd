/*
 * A request to lock or release drafts for one business bill: the source bill (and the target bill
 * it goes on to), the drafts whose amounts are locked or released (lockSubInfoList), the drafts
 * released whole (releaseBillIdList), and the trade written to the draft log.
 */
package kd.fi.cas.business.paysche.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one request for DraftLockServiceHelper, whose handle method only reads it through the
 * getters. The source bill type and id name the bill whose active draft logs are touched. When a
 * target is set, those logs move to the target first, and all later work uses the target. Draft
 * ids in the release list are released before the lock list is checked and applied.
 */
public class DraftLockInfo {

    private Long sourceBillId;
    private String sourceBillType;
    /**
     * Null or 0 means no move; otherwise the LockResult reports this id instead of the source id.
     */
    private Long targetBillId;
    private String targetBillType;
    /**
     * Written only when a new log row is created; existing rows keep their number.
     */
    private String bizBillNo;
    /**
     * This field and the two below are fallbacks for any sub-info whose own value is null.
     */
    private String billTrade;
    private String billTradeStatus;
    private String operateType;
    /**
     * Both lists start empty so handle can loop over them without a null check; passing null to a
     * setter makes that loop throw.
     */
    private List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>();
    private List<Long> releaseBillIdList = new ArrayList<>();

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getTargetBillId() {
        return targetBillId;
    }

    public void setTargetBillId(Long targetBillId) {
        this.targetBillId = targetBillId;
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    public String getBizBillNo() {
        return bizBillNo;
    }

    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
    }

    public String getBillTrade() {
        return billTrade;
    }

    public void setBillTrade(String billTrade) {
        this.billTrade = billTrade;
    }

    public String getBillTradeStatus() {
        return billTradeStatus;
    }

    public void setBillTradeStatus(String billTradeStatus) {
        this.billTradeStatus = billTradeStatus;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public List<DraftAmountLockSubInfo> getLockSubInfoList() {
        return lockSubInfoList;
    }

    public void setLockSubInfoList(List<DraftAmountLockSubInfo> lockSubInfoList) {
        this.lockSubInfoList = lockSubInfoList;
    }

    public List<Long> getReleaseBillIdList() {
        return releaseBillIdList;
    }

    public void setReleaseBillIdList(List<Long> releaseBillIdList) {
        this.releaseBillIdList = releaseBillIdList;
    }
}
