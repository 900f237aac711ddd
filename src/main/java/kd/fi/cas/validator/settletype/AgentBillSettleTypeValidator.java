/*
 * Settlement-type check of agent pay bills: the settlement type (settletype) should be one that the
 * payer bank account (payeracctbank) is limited to (a warning otherwise).
 */
package kd.fi.cas.validator.settletype;

public class AgentBillSettleTypeValidator extends AbstractSettleTypeValidator {

    @Override
    protected String recPayAccountIdProp() {
        return "payeracctbank";
    }

    @Override
    protected String settleTypeIdProp() {
        return "settletype";
    }
}
