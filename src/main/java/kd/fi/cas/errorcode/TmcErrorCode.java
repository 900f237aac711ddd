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
                "The bill %s is being processed by another operation. Try again later.",
                "TmcErrorCode_BILL_MUTEX_LOCK_WITH_NUMBER", "fi-cas-business"), billNo));
    }
}
