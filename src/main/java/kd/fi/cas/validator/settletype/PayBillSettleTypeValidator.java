/*
 * Settlement-type check of a pay bill: its settlement type should be one that its payer bank
 * account is limited to (a warning otherwise).
 */
package kd.fi.cas.validator.settletype;

public class PayBillSettleTypeValidator extends AbstractSettleTypeValidator {

    @Override
    protected String recPayAccountIdProp() {
        return "payeracctbank";
    }

    @Override
    protected String settleTypeIdProp() {
        return "settletype";
    }
}
