/*
 * Linkage payments (联动支付): payments whose settlement type is the linkage payment type, paid from
 * a bank account that a settlement center links to an inner account (am_linkpayrelation: enable,
 * acctpaymodel "0", currency, inneraccount, rows entryentity.e_account).
 */
package kd.fi.cas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LinkagePaymentHelper {

    /** Code (settlementtype) of the linkage payment settlement type. */
    public static final String LINKAGE_SETTLEMENT_TYPE = "11";

    private LinkagePaymentHelper() {
    }

    /** 是否联动支付 */
    public static boolean isLinkagePayment(DynamicObject payBill) {
        DynamicObject settleType = payBill == null ? null : payBill.getDynamicObject("settletype");
        return settleType != null && LINKAGE_SETTLEMENT_TYPE.equals(settleType.getString("settlementtype"));
    }

    /** 设置内部账户：a linkage payment takes the inner account linked to its payer account and currency. */
    public static void setPayBillInnerAccountInfo(DynamicObject payBill) {
        if (!isLinkagePayment(payBill)) {
            return;
        }
        DynamicObject account = payBill.getDynamicObject("payeracctbank");
        DynamicObject currency = payBill.getDynamicObject("currency");
        if (account == null || currency == null) {
            return;
        }
        QFilter filter = new QFilter("entryentity.e_account", "=", account.getLong("id"));
        filter.and("acctpaymodel", "=", "0").and("enable", "=", true).and("currency.id", "=", currency.getLong("id"));
        DynamicObject relation = BusinessDataServiceHelper.loadSingle("am_linkpayrelation", "id,inneraccount", new QFilter[]{filter});
        if (relation != null && relation.getDynamicObject("inneraccount") != null) {
            payBill.set("inneraccount", relation.getDynamicObject("inneraccount"));
        }
    }
}
