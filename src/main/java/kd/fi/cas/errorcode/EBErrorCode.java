/*
 * Error codes of the bank-enterprise operations on payment bills (charge-back), each with its code
 * and message.
 */
package kd.fi.cas.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class EBErrorCode {

    private static ErrorCode of(String name, String message) {
        return new ErrorCode("cas.eb." + name, message);
    }

    /** The bill status is not among those the organisation allows to be charged back. */
    public ErrorCode BACK_STATUS_ERROR() {
        return of("BACK_STATUS_ERROR", ResManager.loadKDString("单据状态不允许退单。", "EBErrorCode_0", "fi-cas-business"));
    }

    /** The bill has no source bill. */
    public ErrorCode BACK_NO_LINK() {
        return of("BACK_NO_LINK", ResManager.loadKDString("没有源单的单据不能退单。", "EBErrorCode_1", "fi-cas-business"));
    }

    /** The bill comes from a receipt bill. */
    public ErrorCode BACK_NO_CASREC() {
        return of("BACK_NO_CASREC", ResManager.loadKDString("由收款单生成的单据不能退单。", "EBErrorCode_2", "fi-cas-business"));
    }

    /** The bill comes from an intelligent bank payment. */
    public ErrorCode BACK_NO_BEI_INTELPAY() {
        return of("BACK_NO_BEI_INTELPAY", ResManager.loadKDString("由银企智能付款生成的单据不能退单。", "EBErrorCode_3", "fi-cas-business"));
    }
}
