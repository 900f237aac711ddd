/*
 * Answer of the payment schedule service to a payment bill sent back: success or the error message,
 * and the schedule rows that replace the ones the bill paid (new ids for the old ones, in order).
 */
package kd.fi.cas.business.paysche.rpc.model;

import java.util.List;

public class PayBillBackResult {

    private Boolean success;
    private String errMsg;
    private List<Long> newPaySchBillIdList;
    private List<Long> oldPaySchBillIdList;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public List<Long> getNewPaySchBillIdList() {
        return newPaySchBillIdList;
    }

    public void setNewPaySchBillIdList(List<Long> newPaySchBillIdList) {
        this.newPaySchBillIdList = newPaySchBillIdList;
    }

    public List<Long> getOldPaySchBillIdList() {
        return oldPaySchBillIdList;
    }

    public void setOldPaySchBillIdList(List<Long> oldPaySchBillIdList) {
        this.oldPaySchBillIdList = oldPaySchBillIdList;
    }
}
