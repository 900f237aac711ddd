/*
 * Values a payment bill takes when it is saved, submitted or paid: the pay date chosen by the
 * cashier (when the org's selectpaydate parameter allows choosing it) or the default one, the
 * supplier payee's master data, and each row's share of the amount the payee receives (e_dpamt).
 */
package kd.fi.cas.payment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

public class PaymentPayHelper {

    private PaymentPayHelper() {
    }

    public static Date confirmPayDate(DynamicObject payBill, String cs1046, Map<String, String> params, Map<String, Object> paydateMap) {
        return confirmPayDate(payBill, cs1046, params, paydateMap, true);
    }

    /**
     * 确认付款日期
     *
     * @param params     the operation's variables; "paydate" is the date the cashier chose
     * @param paydateMap org id (text) to the selectpaydate parameter
     * @param useToday   whether the default is today (else the bill's own pay date, or business date)
     */
    public static Date confirmPayDate(DynamicObject payBill, String cs1046, Map<String, String> params,
            Map<String, Object> paydateMap, boolean useToday) {
        DynamicObject org = payBill.getDynamicObject("org");
        Object select = org == null || paydateMap == null ? null : paydateMap.get(String.valueOf(org.getLong("id")));
        boolean canSelect = "true".equalsIgnoreCase(String.valueOf(select)) || "1".equals(String.valueOf(select));
        String chosen = params == null ? null : params.get("paydate");
        if (canSelect && EmptyUtil.isNoEmpty(chosen)) {
            Date date = DateUtils.stringToDate(chosen, chosen.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
            if (date != null) {
                return date;
            }
        }
        if (useToday) {
            return new Date();
        }
        return payBill.getDate("paydate") != null ? payBill.getDate("paydate") : payBill.getDate("bizdate");
    }

    /** 收款方为供应商时更新审核所需的收款方信息（名称、编码） */
    public static void updateAuditParam(DynamicObject payBill) {
        long payee = payBill.getLong("payee");
        if (payee == 0L) {
            return;
        }
        DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache(payee, "bd_supplier", "id,name,number");
        if (supplier == null) {
            return;
        }
        if (EmptyUtil.isEmpty(payBill.getString("payeename"))) {
            payBill.set("payeename", supplier.getString("name"));
        }
        payBill.set("payeenumber", supplier.getString("number"));
    }

    /**
     * 更新分录实付金额：the bill's received amount (dpamt) shared over the rows by their paid amounts,
     * the last row taking what rounding leaves; a same-currency row receives its paid amount.
     */
    public static void updateEntryDpAmt(DynamicObject payBill) {
        DynamicObjectCollection rows = payBill.getDynamicObjectCollection("entry");
        if (rows.isEmpty()) {
            return;
        }
        if (!payBill.getBoolean("isdiffcur")) {
            rows.forEach(row -> row.set("e_dpamt", row.getBigDecimal("e_actamt")));
            return;
        }
        BigDecimal dpAmt = payBill.getBigDecimal("dpamt");
        BigDecimal total = rows.stream().map(row -> row.getBigDecimal("e_actamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        int scale = QuotationHelper.precision(payBill.getDynamicObject("dpcurrency"));
        BigDecimal left = dpAmt;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            BigDecimal share = i == rows.size() - 1 || total.signum() == 0 ? left
                    : dpAmt.multiply(row.getBigDecimal("e_actamt")).divide(total, scale, RoundingMode.HALF_UP);
            row.set("e_dpamt", share);
            left = left.subtract(share);
        }
    }
}
