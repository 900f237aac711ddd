/*
 * Lookups of payment-type bills by the cash-management parameters of their org. The parameter
 * "nocheckacct_settletype" (a multi-select of settlement type ids, comma-joined in cas_sysparam)
 * names the settlement types whose bills need not name the org's own (payer) bank account.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class PaymentQueryHelper {

    public static final String NO_CHECK_ACCT_SETTLETYPE = "nocheckacct_settletype";

    private PaymentQueryHelper() {
    }

    /** Whether a bill of the org with the settlement type must name its own bank account. */
    public static boolean isCheckOurAccBySysParam(DynamicObject org, DynamicObject settleType) {
        if (org == null || settleType == null) {
            return true;
        }
        long orgId = DynamicObjectHelper.toId(org.getPkValue());
        String settleTypeId = String.valueOf(DynamicObjectHelper.toId(settleType.getPkValue()));
        return !SystemParameterHelper.getParameterComboxs(orgId, NO_CHECK_ACCT_SETTLETYPE).contains(settleTypeId);
    }
}
