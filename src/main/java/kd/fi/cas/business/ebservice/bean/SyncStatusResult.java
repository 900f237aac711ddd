/*
 * Outcome of writing one bill's bank-side state back through the bank service.
 */
package kd.fi.cas.business.ebservice.bean;

/**
 * Returned by BankService.syncPayBillStatus. For ERROR, or a non-success code passed on from the
 * bank, it carries the message; on SUCCESS errMsg is null.
 */
public class SyncStatusResult {

    private EBResultStatusCode statusCode;
    private String errMsg;

    /**
     * Both fields stay null until the setters are called.
     */
    public SyncStatusResult() {
    }

    public SyncStatusResult(EBResultStatusCode statusCode, String errMsg) {
        this.statusCode = statusCode;
        this.errMsg = errMsg;
    }

    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(EBResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
