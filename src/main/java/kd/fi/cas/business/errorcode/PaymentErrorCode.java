/*
 * Error codes of the payment bill, each with its code and message.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class PaymentErrorCode {

    private static ErrorCode of(String name, String message) {
        return new ErrorCode("cas.payment." + name, message);
    }

    /** The bill is in a status that can't be paid. */
    public ErrorCode STATUS_CANNOT_PAY() {
        return of("STATUS_CANNOT_PAY", ResManager.loadKDString("只有已审核或票据处理中的单据才能付款。", "PaymentErrorCode_1", "fi-cas-business"));
    }

    /** The bill is entrusted to another organisation for payment. */
    public ErrorCode WT_NOT_PAY() {
        return of("WT_NOT_PAY", ResManager.loadKDString("单据已委托其他组织付款，不能在此付款。", "PaymentErrorCode_2", "fi-cas-business"));
    }

    /** A required field is empty; the message takes the field's name (%s). */
    public ErrorCode BILL_CANNOT_NULL() {
        return of("BILL_CANNOT_NULL", ResManager.loadKDString("%s不能为空。", "PaymentErrorCode_3", "fi-cas-business"));
    }

    /** Counter payment without a payee. */
    public ErrorCode PAYEE_NOTNULL_COUNTER() {
        return of("PAYEE_NOTNULL_COUNTER", ResManager.loadKDString("柜台付款时收款人不能为空。", "PaymentErrorCode_4", "fi-cas-business"));
    }

    /** The business date lies before the organisation's current period. */
    public ErrorCode BIZDATE_BEFORE_CURRENTPERIOD() {
        return of("BIZDATE_BEFORE_CURRENTPERIOD", ResManager.loadKDString("不允许录入当前期间之前的付款单。", "PaymentErrorCode_0", "fi-cas-business"));
    }
}
