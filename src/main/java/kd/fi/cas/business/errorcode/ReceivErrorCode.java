/*
 * Error codes of the receipt bill, each with its code and message.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class ReceivErrorCode {

    private static ErrorCode of(String name, String message) {
        return new ErrorCode("cas.receiving." + name, ResManager.loadKDString(message, "ReceivErrorCode_" + name, "fi-cas-business"));
    }

    /** The business date lies before the organisation's current period. */
    public ErrorCode BIZDATE_BEFORE_CURRENTPERIOD() {
        return of("BIZDATE_BEFORE_CURRENTPERIOD", "The business date must not lie before the current period.");
    }

    /** The bill is in a status that can't be received. */
    public ErrorCode STATUS_CANNOT_REC() {
        return of("STATUS_CANNOT_REC", "Only audited bills can be received.");
    }

    /** An agent receipt has entry rows without the organisation that really receives. */
    public ErrorCode TRAG_CANNOT_REC() {
        return of("TRAG_CANNOT_REC", "Every entry row of an agent receipt needs the actual receiving organisation.");
    }
}
