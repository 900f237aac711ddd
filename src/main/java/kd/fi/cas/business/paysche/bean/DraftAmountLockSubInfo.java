/*
 * One draft of a draft lock request: the draft, its log record, the amount dealt with and the
 * trade written to the draft log (kind, state, operation: see LogBizTypeEnum, LogBizStatusEnum,
 * LogOperateTypeEnum).
 */
package kd.fi.cas.business.paysche.bean;

import java.math.BigDecimal;

public class DraftAmountLockSubInfo {

    private Long billId;
    private Long billLogId;
    private BigDecimal dealAmount;
    private String billTrade;
    private String billTradeStatus;
    private String operateType;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getBillLogId() {
        return billLogId;
    }

    public void setBillLogId(Long billLogId) {
        this.billLogId = billLogId;
    }

    public BigDecimal getDealAmount() {
        return dealAmount;
    }

    public void setDealAmount(BigDecimal dealAmount) {
        this.dealAmount = dealAmount;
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
}
