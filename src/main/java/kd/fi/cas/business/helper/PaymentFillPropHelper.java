/*
 * Fills derived fields of payment bills: local amounts after a rate change, the values of a matched
 * bank transaction detail, the transaction code of cross-border payments and the payee's province
 * and city. Amounts convert by rate and quotation ("1": indirect, the amount divided by the rate;
 * otherwise multiplied), rounded to the base currency's precision.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.FeePayerEnum;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.payment.MatchDetailAmount;
import kd.fi.cas.util.EmptyUtil;

public class PaymentFillPropHelper {

    private PaymentFillPropHelper() {
    }

    /**
     * 计算金额：local amounts of the bill and its rows from the bill's rates
     *
     * @param setDpAmt whether a same-currency bill's received amount (dpamt) follows its paid amount
     */
    public static void calculateAmt(DynamicObject payBill, boolean setDpAmt) {
        int precision = precision(payBill);
        BigDecimal rate = payBill.getBigDecimal("exchangerate");
        String quotation = payBill.getString("payquotation");
        if (setDpAmt && !payBill.getBoolean("isdiffcur")) {
            payBill.set("dpamt", payBill.getBigDecimal("actpayamt"));
        }
        BigDecimal localAmt = QuotationHelper.callToCurrency(payBill.getBigDecimal("actpayamt"), rate, quotation, precision);
        payBill.set("localamt", localAmt);
        for (DynamicObject row : payBill.getDynamicObjectCollection("entry")) {
            row.set("e_localamt", QuotationHelper.callToCurrency(row.getBigDecimal("e_actamt"), rate, quotation, precision));
        }
        BigDecimal dpRate = payBill.getBigDecimal("dpexchangerate");
        BigDecimal dpLocalAmt = payBill.getBoolean("isdiffcur")
                ? QuotationHelper.callToCurrency(payBill.getBigDecimal("dpamt"), dpRate, payBill.getString("dppayquotation"), precision) : localAmt;
        payBill.set("dplocalamt", dpLocalAmt);
        payBill.set("lossamt", localAmt.subtract(dpLocalAmt));
    }

    /**
     * 按匹配的交易明细修改付款单：pay date, fee and agreed rate of the detail; the detail's paid amount
     * becomes the bill's total payment.
     */
    public static void changePayBillInfo(DynamicObject payBill, MatchDetailAmount detail) {
        if (detail.getPayDate() != null) {
            payBill.set("paydate", detail.getPayDate());
        }
        BigDecimal fee = detail.getFee() == null ? BigDecimal.ZERO : detail.getFee();
        payBill.set("fee", fee);
        if (payBill.getBoolean("isdiffcur") && detail.getAgreedRate() != null && detail.getAgreedRate().signum() != 0) {
            payBill.set("agreedrate", detail.getAgreedRate());
        }
        BigDecimal payAmt = detail.getPayAmt() == null ? BigDecimal.ZERO : detail.getPayAmt();
        BigDecimal dpAmt = payBill.getBigDecimal("dpamt");
        BigDecimal total = FeePayerEnum.REC.getValue().equals(payBill.getString("feepayer")) ? dpAmt : dpAmt.add(fee);
        payBill.set("totalpayamt", payAmt.signum() != 0 ? payAmt : total);
        calculateAmt(payBill, false);
    }

    /** 跨境交易类型：cross-border transaction type id to whether it is an enabled type. */
    public static Map<Long, Boolean> getCrossTranTypeMap(DynamicObject[] payBills) {
        Map<Long, Boolean> result = new HashMap<>();
        Set<Long> typeIds = new HashSet<>();
        for (DynamicObject bill : payBills) {
            DynamicObject type = bill.getDynamicObject("crosstrantype");
            if (type != null) {
                typeIds.add(type.getLong("id"));
                result.put(type.getLong("id"), false);
            }
        }
        if (!typeIds.isEmpty()) {
            for (DynamicObject type : BusinessDataServiceHelper.load("bei_crosstrantype", "id,enable",
                    new QFilter[]{new QFilter("id", "in", typeIds)})) {
                result.put(type.getLong("id"), !"0".equals(type.getString("enable")));
            }
        }
        return result;
    }

    /** 设置交易码：a cross-border payment takes the number of its enabled transaction type; others have none. */
    public static void setTransactionCode(DynamicObject payBill, Map<Long, Boolean> crossTranTypeMap) {
        DynamicObject type = payBill.getDynamicObject("crosstrantype");
        if (payBill.getBoolean("iscrosspay") && type != null && Boolean.TRUE.equals(crossTranTypeMap.get(type.getLong("id")))) {
            payBill.set("transactioncode", type.getString("number"));
        } else {
            payBill.set("transactioncode", null);
        }
    }

    /** 默认汇入省市：from the payee bank where the bill has none. */
    public static void setDefaultProvinceAndCity(DynamicObject[] payBills) {
        Set<Long> bankIds = new HashSet<>();
        for (DynamicObject bill : payBills) {
            if (bill.getDynamicObject("payeebank") != null
                    && (EmptyUtil.isEmpty(bill.getString("recprovince")) || EmptyUtil.isEmpty(bill.getString("reccity")))) {
                bankIds.add(bill.getDynamicObject("payeebank").getLong("id"));
            }
        }
        if (bankIds.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> banks = BusinessDataServiceHelper.loadFromCache("bd_bebank", "id,provincetxt,citytxt",
                new QFilter[]{new QFilter("id", "in", bankIds)});
        for (DynamicObject bill : payBills) {
            DynamicObject payeeBank = bill.getDynamicObject("payeebank");
            DynamicObject bank = payeeBank == null ? null : banks.get(payeeBank.getPkValue());
            if (bank == null) {
                continue;
            }
            if (EmptyUtil.isEmpty(bill.getString("recprovince"))) {
                bill.set("recprovince", bank.getString("provincetxt"));
            }
            if (EmptyUtil.isEmpty(bill.getString("reccity"))) {
                bill.set("reccity", bank.getString("citytxt"));
            }
        }
    }

    static int precision(DynamicObject bill) {
        return QuotationHelper.precision(bill.getDynamicObject("basecurrency"));
    }
}
