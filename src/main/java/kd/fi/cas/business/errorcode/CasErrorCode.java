/*
 * Error codes shared by the cash bills, each with its code and message.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class CasErrorCode {

    private static ErrorCode of(String name, String message) {
        return new ErrorCode("cas.common." + name, ResManager.loadKDString(message, "CasErrorCode_" + name, "fi-cas-business"));
    }

    /** The organisation's cash initialisation has no current period. */
    public ErrorCode CURRENTPERIOD_IS_NULL() {
        return of("CURRENTPERIOD_IS_NULL", "The current period of the organisation is empty.");
    }

    /** The organisation may not use the account. */
    public ErrorCode ORG_NOT_ACCTAUTH() {
        return of("ORG_NOT_ACCTAUTH", "The organisation is not authorised to use the payer account.");
    }

    /** The account is frozen. */
    public ErrorCode ACCT_IS_FREEZE() {
        return of("ACCT_IS_FREEZE", "The account is frozen and can't be used.");
    }
}
