/*
 * Currency conversion by an exchange rate and its quotation: "1" (indirect quotation) divides the
 * amount by the rate, anything else (direct quotation) multiplies; without a rate the amount is
 * kept. The result is rounded half up to the target currency's precision.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class QuotationHelper {

    private static final String INDIRECT = "1";

    public static BigDecimal callToCurrency(BigDecimal amount, BigDecimal rate, String quotation, int precision) {
        BigDecimal amt = amount == null ? BigDecimal.ZERO : amount;
        if (rate == null || rate.signum() == 0) {
            return amt.setScale(precision, RoundingMode.HALF_UP);
        }
        return INDIRECT.equals(quotation) ? amt.divide(rate, precision, RoundingMode.HALF_UP)
                : amt.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
    }

    /** The currency's amount precision; 2 without a currency or when its precision is negative. */
    public static int precision(DynamicObject currency) {
        return currency == null || currency.getInt("amtprecision") < 0 ? 2 : currency.getInt("amtprecision");
    }
}
