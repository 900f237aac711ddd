/*
 * Settlement-type check of receipt bills: the settlement type (settletype) must be one the
 * receiving bank account (accountbank) is limited to; otherwise the bill gets a warning.
 */
package kd.fi.cas.validator.settletype;

import kd.bos.dataentity.resource.ResManager;

public class RecBillSettleTypeValidator extends AbstractSettleTypeValidator {

    @Override
    protected String recPayAccountIdProp() {
        return "accountbank";
    }

    @Override
    protected String settleTypeIdProp() {
        return "settletype";
    }

    @Override
    protected String getKDWarningMsg() {
        return ResManager.loadKDString("结算方式不在收款账户限定的结算方式范围内。",
                "RecBillSettleTypeValidator_0", "fi-cas-opplugin");
    }
}
