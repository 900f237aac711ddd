/*
 * Error codes shared by the cash bills, each with its code and message.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class CasErrorCode {

    private static ErrorCode of(String name, String message) {
        return new ErrorCode("cas.common." + name, message);
    }

    /** The organisation's cash initialisation has no current period. */
    public ErrorCode CURRENTPERIOD_IS_NULL() {
        return of("CURRENTPERIOD_IS_NULL", ResManager.loadKDString("组织的当前期间为空。", "CasErrorCode_0", "fi-cas-business"));
    }

    /** The organisation may not use the account. */
    public ErrorCode ORG_NOT_ACCTAUTH() {
        return of("ORG_NOT_ACCTAUTH", ResManager.loadKDString("组织无权使用该付款账户。", "CasErrorCode_1", "fi-cas-business"));
    }

    /** The account is frozen. */
    public ErrorCode ACCT_IS_FREEZE() {
        return of("ACCT_IS_FREEZE", ResManager.loadKDString("账户已冻结，不能使用。", "CasErrorCode_2", "fi-cas-business"));
    }
}
