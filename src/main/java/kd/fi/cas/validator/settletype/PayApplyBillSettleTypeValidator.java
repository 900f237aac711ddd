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
        return ResManager.loadKDString("申请明细第%s行：结算方式不在付款账户限定的结算方式范围内。",
                "PayApplyBillSettleTypeValidator_0", "fi-cas-opplugin");
    }

    @Override
    protected String entryProp() {
        return "cas_payapplyentry";
    }
}
