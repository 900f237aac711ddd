/*
 * Trading tax of receipt bills. A bill is taxed when its receiving type has the trading-tax switch
 * on (istradingtax). A row is complete for the tax when the bill has a currency and the row has a
 * receivable amount (e_receivableamt) and a tax rate in percent (e_taxrate). The tax of a row is
 * the receivable amount times the rate, rounded to the bill currency's precision; rows the payee
 * declares itself (e_selfdeclared) add to selfdeclaredtax, the others to the tax the payer
 * withholds (holdpaytax). The local amounts follow the bill's rate and quotation.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.QuotationHelper;

public class TradingTaxHelper {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private TradingTaxHelper() {
    }

    /** 交易税开关 */
    public static boolean tradingTaxSwitch(DynamicObject recBill) {
        DynamicObject type = recBill.getDynamicObject("receivingtype");
        if (type != null && !type.containsProperty("istradingtax")) {
            type = BusinessDataServiceHelper.loadSingle(type.getPkValue(), "cas_receivingbilltype");
        }
        return type != null && type.getBoolean("istradingtax");
    }

    /** 计算交易税所需信息是否完整 */
    public static boolean isBillInfoComplete(DynamicObject recBill, DynamicObject entry) {
        return recBill.getDynamicObject("currency") != null && entry.getBigDecimal("e_receivableamt").signum() != 0
                && entry.getBigDecimal("e_taxrate").signum() > 0;
    }

    /**
     * 计算交易税：sets the tax fields of each bill
     *
     * @return bill id to the bill's tax fields as JSON
     */
    public static Map<String, String> calculateTax(List<DynamicObject> recBills) {
        Map<String, String> result = new HashMap<>(recBills.size());
        for (DynamicObject bill : recBills) {
            int scale = QuotationHelper.precision(bill.getDynamicObject("currency"));
            BigDecimal holdTax = BigDecimal.ZERO;
            BigDecimal selfTax = BigDecimal.ZERO;
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                if (!isBillInfoComplete(bill, entry)) {
                    continue;
                }
                BigDecimal tax = entry.getBigDecimal("e_receivableamt").multiply(entry.getBigDecimal("e_taxrate"))
                        .divide(HUNDRED, scale, RoundingMode.HALF_UP);
                if (entry.getBoolean("e_selfdeclared")) {
                    selfTax = selfTax.add(tax);
                } else {
                    holdTax = holdTax.add(tax);
                }
            }
            int localScale = QuotationHelper.precision(bill.getDynamicObject("basecurrency"));
            BigDecimal rate = bill.getBigDecimal("exchangerate");
            String quotation = bill.getString("quotation");
            Map<String, Object> taxes = new LinkedHashMap<>(4);
            taxes.put("holdpaytax", holdTax);
            taxes.put("localholdpaytax", QuotationHelper.callToCurrency(holdTax, rate, quotation, localScale));
            taxes.put("selfdeclaredtax", selfTax);
            taxes.put("localselfdeclaredtax", QuotationHelper.callToCurrency(selfTax, rate, quotation, localScale));
            taxes.forEach(bill::set);
            result.put(bill.getString("id"), SerializationUtils.toJsonString(taxes));
        }
        return result;
    }
}
