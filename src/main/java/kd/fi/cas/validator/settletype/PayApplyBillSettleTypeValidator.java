/*
 * Settlement-type check of payment applications, row by row: the settlement type of an
 * application row (e_settlementtype) should be one that its payer bank account
 * (entry_payeraccbank) is limited to (a warning otherwise).
 */
package kd.fi.cas.validator.settletype;

import kd.bos.dataentity.resource.ResManager;

public class PayApplyBillSettleTypeValidator extends AbstractEntrySettleTypeValidator {

    @Override
    protected String recPayAccountIdProp() {
        return "entry_payeraccbank";
    }

    @Override
    protected String settleTypeIdProp() {
        return "e_settlementtype";
    }

    @Override
    protected String getKDWarningMsg() {
        return ResManager.loadKDString("Application detail row %s: the settlement type is not among those the payer account is limited to.",
                "PayApplyBillSettleTypeValidator_0", "fi-cas-opplugin");
    }

    @Override
    protected String entryProp() {
        return "cas_payapplyentry";
    }
}
