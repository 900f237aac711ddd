/*
 * Refunds of cashier bills. A payment bill keeps what was paid back to it in totalrefundedamt
 * (local: localrefundedamt) and what may still come back in totalremainrefundamt (local:
 * localremainrefundamt), counted on its actual paid amount (actpayamt / localamt; an agent payment
 * bill: payamount / localamt, per row e_refundamt and e_remainrefundamt on e_amount). A receipt is
 * refunded through the bill made from it for the refund: a payment bill, or for a receipt collected
 * by the settlement center (receiving type biztype SETTLCENTER_COLLECT) an internal transfer handle
 * bill (ifm_transhandlebill), found by its source fields or a bill link.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;

public class RefundHelper {

    private static final String REC_BILL = "cas_recbill";

    /** Brings the refunded and still refundable amounts of the bills in line with what they paid. */
    public static void setSomeRefundAmtFields(DynamicObject[] bills, String entity) {
        boolean agent = AgentPayBillHelper.ENTITY.equals(entity);
        for (DynamicObject bill : bills) {
            BigDecimal paid = bill.getBigDecimal(agent ? "payamount" : "actpayamt");
            bill.set("totalrefundedamt", bill.getBigDecimal("totalrefundedamt"));
            bill.set("totalremainrefundamt", paid.subtract(bill.getBigDecimal("totalrefundedamt")).max(BigDecimal.ZERO));
            bill.set("localrefundedamt", bill.getBigDecimal("localrefundedamt"));
            bill.set("localremainrefundamt", bill.getBigDecimal("localamt").subtract(bill.getBigDecimal("localrefundedamt")).max(BigDecimal.ZERO));
            if (agent) {
                for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                    row.set("e_remainrefundamt", row.getBigDecimal("e_amount").subtract(row.getBigDecimal("e_refundamt")).max(BigDecimal.ZERO));
                }
            }
        }
    }

    /** Gives the refund-and-repay flag of payment applications that have none its default (off). */
    public static void initHeadRefundAndRepay(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            if (bill.get("refundandrepay") == null) {
                bill.set("refundandrepay", Boolean.FALSE);
            }
        }
    }

    /** Whether a refund detail must name its refund source for the org (cas parameter isrefundsourcecheck, on when not set). */
    public static boolean getIsRefundSourceCheck(long orgId) {
        Object value = SystemParameterHelper.getSystemParamsByOrgIds(Collections.singletonList(orgId),
                "isrefundsourcecheck").get(String.valueOf(orgId));
        return value == null || SystemParameterHelper.getBoolean(value);
    }

    public static boolean isSettleCenterCollect(DynamicObject recBill) {
        DynamicObject type = recBill.getDynamicObject("receivingtype");
        if (type != null && !type.containsProperty("biztype")) {
            type = BusinessDataServiceHelper.loadSingle(type.getPkValue(), "cas_receivingbilltype");
        }
        return type != null && PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(type.getString("biztype"));
    }

    /** Some entry of the receipt has been settled. */
    public static boolean isSettled(DynamicObject recBill) {
        return recBill.getDynamicObjectCollection("entry").stream().anyMatch(row -> row.getBigDecimal("e_settledamt").signum() != 0);
    }

    private static boolean existsRefundBill(long recBillId, String entity) {
        boolean bySource = QueryServiceHelper.exists(entity, new QFilter[]{
                new QFilter("sourcebilltype", "=", REC_BILL), new QFilter("sourcebillid", "=", recBillId)});
        return bySource || !CasBotpHelper.getDestBillBySrcBill(REC_BILL, recBillId, entity).isEmpty();
    }

    /** A payment bill exists for bouncing the receipt back. */
    public static boolean isExistPayBills(long recBillId) {
        return existsRefundBill(recBillId, "cas_paybill");
    }

    /** A payment bill exists for paying the receipt's money back. */
    public static boolean isExistPayBillsRefund(long recBillId) {
        return existsRefundBill(recBillId, "cas_paybill");
    }

    /** A transfer handle bill exists for bouncing the settlement center's receipt back. */
    public static boolean isExistTransHandleBillsRefund(long recBillId) {
        return existsRefundBill(recBillId, "ifm_transhandlebill");
    }

    /** A transfer handle bill exists for paying the settlement center's receipt back. */
    public static boolean isExistTransHandleBillsRefundMoney(long recBillId) {
        return existsRefundBill(recBillId, "ifm_transhandlebill");
    }
}
