/*
 * Error codes shared with the treasury applications, each with its code and message.
 */
package kd.fi.cas.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class TmcErrorCode {

    /** The bill with that number is locked by another operation. */
    public ErrorCode BILL_MUTEX_LOCK_WITH_NUMBER(String billNo) {
        return new ErrorCode("tmc.BILL_MUTEX_LOCK_WITH_NUMBER", String.format(ResManager.loadKDString(
                "单据%s正在被其他操作处理，请稍后再试。",
                "TmcErrorCode_0", "fi-cas-business"), billNo));
    }
}
