/*
 * Validates cross-currency and cross-border payment fields on each bill, adding errors per bill
 * without stopping the loop. When isdiffcur is set, the currency and dpcurrency must differ, and
 * any contract number must be six digits. When iscrosspay is set, payments outside the counter
 * channel need a transaction type, and the expected date must not pass the limit computed from the
 * current date and 50.
 */
package kd.fi.cas.validator.paymentbill;

import java.util.Date;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.StringUtils;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.util.DateUtils;

public class PaymentCrossTranValidator extends AbstractValidator {

    /**
     * Matches any run of ASCII digits, including the empty string; the length check in validate is
     * what rules out empty values and values of the wrong length.
     */
    private static final Pattern pattern = Pattern.compile("[0-9]*");

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {

            DynamicObject info = dataEntity.getDataEntity();
            boolean isdiffcur = info.getBoolean("isdiffcur");
            if (isdiffcur) {
                DynamicObject currency = info.getDynamicObject("currency");
                DynamicObject rectcurrency = info.getDynamicObject("dpcurrency");

                // Both currencies must be present for this comparison; if either is missing, the
                // contract number check runs instead. Primary keys are compared as long values, so
                // two distinct objects with the same id count as the same currency.
                if (currency != null && rectcurrency != null
                        && ((Long) currency.getPkValue()).longValue() == ((Long) rectcurrency.getPkValue()).longValue())
                    this.addErrorMessage(dataEntity,ResManager.loadKDString(
                                    "收付款币种一致，请选择非异币种付款。",
                                    "PaymentCrossTranValidator_0", "fi-cas-opplugin",
                                    new Object[0]));

                else {if (StringUtils.hasLength(info.getString("contractno"))) {
                   String contractnoString = info.getString("contractno");
                   // For example, "123456" passes, while "12345" and "12345A" are rejected; an
                   // empty or null contractno never reaches this test.
                   if (contractnoString.length() != 6||!isNumeric(contractnoString)) {
                       this.addErrorMessage(dataEntity,ResManager.loadKDString(
                               "兑换合约号必须为六位数字。",
                               "PaymentCrossTranValidator_4", "fi-cas-opplugin",
                               new Object[0]));

                   }
               }
                }


            }
            //针对跨境支付的校验
            boolean isCrossPay = info.getBoolean("iscrosspay");
            if (isCrossPay) {

                // 非柜台支付方式下交易类型必填
                DynamicObject crosstrantype = info.getDynamicObject("crosstrantype");
                String paymentChannel = info.getString("paymentchannel");
                // A counter payment may leave the transaction type empty; every other channel,
                // including an empty one, requires it.
                if (crosstrantype == null && !PaymentChannelEnum.COUNTER.getValue().equals(paymentChannel)) {
                    this.addErrorMessage(dataEntity,ResManager.loadKDString(
                                    "跨境支付时，交易类型必填。",
                                    "PaymentCrossTranValidator_5",
                                    "fi-cas-opplugin", new Object[0])
                            );
                }

                Date expectdate = info.getDate("expectdate");
                if (expectdate != null) {
                    Date maxDate = DateUtils.getNextDay(DateUtils.getCurrentDate(), 50);
                    // A date equal to the limit is allowed; only dates strictly after it fail, and
                    // a bill with no expected date is not checked.
                    if (expectdate.compareTo(maxDate) > 0) {
                        this.addErrorMessage(dataEntity,ResManager.loadKDString(
                                                        "系统仅支持50天内的预约交易，期望付款日期不得超出范围。",
                                        "PaymentCrossTranValidator_3",
                                        "fi-cas-opplugin", new Object[0]
                                )
                        );
                    }
                }

            }

        }

    }

    private boolean isNumeric(String str) {
        return pattern.matcher(str).matches();
    }
}
