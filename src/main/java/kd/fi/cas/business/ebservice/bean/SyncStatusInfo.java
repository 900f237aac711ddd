/*
 * Bank-side state of one payment or agent payment bill, as the bank-enterprise service's sync
 * returns it (JSON): the bill id, the outcome, whether the bank sent the bill back and why, and the
 * error message.
 */
package kd.fi.cas.business.ebservice.bean;

public class SyncStatusInfo {

    private Long payBillId;
    private EBResultStatusCode statusCode;
    private boolean bitBack;
    private String bitbackopinion;
    private String errMsg;

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(EBResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isBitBack() {
        return bitBack;
    }

    public void setBitBack(boolean bitBack) {
        this.bitBack = bitBack;
    }

    public String getBitbackopinion() {
        return bitbackopinion;
    }

    public void setBitbackopinion(String bitbackopinion) {
        this.bitbackopinion = bitbackopinion;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    @Override
    public String toString() {
        return "SyncStatusInfo{payBillId=" + payBillId + ", statusCode=" + statusCode + ", bitBack=" + bitBack
                + ", errMsg=" + errMsg + "}";
    }
}
