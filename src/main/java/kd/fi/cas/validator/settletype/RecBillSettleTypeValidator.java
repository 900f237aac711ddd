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
        return ResManager.loadKDString("The settlement type is not among those the receiving account is limited to.",
                "RecBillSettleTypeValidator_0", "fi-cas-opplugin");
    }
}
