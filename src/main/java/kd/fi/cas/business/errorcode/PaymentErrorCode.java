/*
 * Error codes of the payment bill, each with its code and message.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class PaymentErrorCode {

    private static ErrorCode of(String name, String message) {
        return new ErrorCode("cas.payment." + name, ResManager.loadKDString(message, "PaymentErrorCode_" + name, "fi-cas-business"));
    }

    /** The bill is in a status that can't be paid. */
    public ErrorCode STATUS_CANNOT_PAY() {
        return of("STATUS_CANNOT_PAY", "Only audited bills, or bills whose drafts are being processed, can be paid.");
    }

    /** The bill is entrusted to another organisation for payment. */
    public ErrorCode WT_NOT_PAY() {
        return of("WT_NOT_PAY", "The bill is entrusted to another organisation for payment and can't be paid here.");
    }

    /** A required field is empty; the message takes the field's name (%s). */
    public ErrorCode BILL_CANNOT_NULL() {
        return of("BILL_CANNOT_NULL", "%s must not be empty.");
    }

    /** Counter payment without a payee. */
    public ErrorCode PAYEE_NOTNULL_COUNTER() {
        return of("PAYEE_NOTNULL_COUNTER", "The payee must not be empty for a payment at the bank counter.");
    }

    /** The business date lies before the organisation's current period. */
    public ErrorCode BIZDATE_BEFORE_CURRENTPERIOD() {
        return of("BIZDATE_BEFORE_CURRENTPERIOD", "The business date must not lie before the current period.");
    }
}
