/*
 * Error codes of the receipt bill, each with its code and message.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class ReceivErrorCode {

    private static ErrorCode of(String name, String message) {
        return new ErrorCode("cas.receiving." + name, message);
    }

    /** The business date lies before the organisation's current period. */
    public ErrorCode BIZDATE_BEFORE_CURRENTPERIOD() {
        return of("BIZDATE_BEFORE_CURRENTPERIOD", ResManager.loadKDString("不允许录入当前期间之前的收款单。", "ReceivErrorCode_0", "fi-cas-business"));
    }

    /** The bill is in a status that can't be received. */
    public ErrorCode STATUS_CANNOT_REC() {
        return of("STATUS_CANNOT_REC", ResManager.loadKDString("只有已审核的单据才能收款。", "ReceivErrorCode_2", "fi-cas-business"));
    }

    /** An agent receipt has entry rows without the organisation that really receives. */
    public ErrorCode TRAG_CANNOT_REC() {
        return of("TRAG_CANNOT_REC", ResManager.loadKDString("代理收款单的每行分录都须填写实际收款组织。", "ReceivErrorCode_3", "fi-cas-business"));
    }
}
