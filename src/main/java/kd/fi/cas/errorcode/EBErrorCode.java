/*
 * Error codes of the bank-enterprise operations on payment bills (charge-back), each with its code
 * and message.
 */
package kd.fi.cas.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class EBErrorCode {

    private static ErrorCode of(String name, String message) {
        return new ErrorCode("cas.eb." + name, ResManager.loadKDString(message, "EBErrorCode_" + name, "fi-cas-business"));
    }

    /** The bill status is not among those the organisation allows to be charged back. */
    public ErrorCode BACK_STATUS_ERROR() {
        return of("BACK_STATUS_ERROR", "The bill status does not allow a charge-back.");
    }

    /** The bill has no source bill. */
    public ErrorCode BACK_NO_LINK() {
        return of("BACK_NO_LINK", "A bill without a source bill can't be charged back.");
    }

    /** The bill comes from a receipt bill. */
    public ErrorCode BACK_NO_CASREC() {
        return of("BACK_NO_CASREC", "A bill generated from a receipt bill can't be charged back.");
    }

    /** The bill comes from an intelligent bank payment. */
    public ErrorCode BACK_NO_BEI_INTELPAY() {
        return of("BACK_NO_BEI_INTELPAY", "A bill generated from an intelligent bank payment can't be charged back.");
    }
}
