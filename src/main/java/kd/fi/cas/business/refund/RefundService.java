/*
 * Bounced payments: a bank transaction detail (bei_transdetail_cas) that brings back money paid by
 * a payment bill, or by some rows of an agent payment bill. autoRenote books the detail's credit
 * amount as refunded on that bill (totalrefundedamt, totalremainrefundamt; for agent rows
 * e_refundamt and e_remainrefundamt) and marks the detail as confirmed against the bill;
 * updateRefundDetailId records the detail on the refunded bill (refunddetailid, or e_refunddetailid
 * on the agent rows).
 */
package kd.fi.cas.business.refund;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RefundService {

    private static final String DETAIL = "bei_transdetail_cas";
    private static final String AGENT = "cas_agentpaybill";

    /**
     * 退票处理
     *
     * @param entryIds  the agent rows paid back (null for a payment bill)
     * @param isHaveFee whether the money coming back also covers the bill's fee
     */
    public OperationResult autoRenote(Long billId, String billType, List<Long> entryIds, Long transDetailId, boolean isHaveFee) {
        OperationResult result = new OperationResult();
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(transDetailId, DETAIL);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billType);
        if (detail == null || bill == null) {
            result.setSuccess(false);
            result.setMessage(detail == null ? String.format(ResManager.loadKDString("交易明细%s不存在。", "RefundService_0", "fi-cas-business"), transDetailId)
                    : String.format(ResManager.loadKDString("单据%s不存在。", "RefundService_1", "fi-cas-business"), billId));
            return result;
        }
        BigDecimal amount = detail.getBigDecimal("creditamount");
        if (isHaveFee) {
            amount = amount.subtract(bill.getBigDecimal("fee")).max(BigDecimal.ZERO);
        }
        boolean agent = AGENT.equals(billType);
        if (agent && entryIds != null) {
            BigDecimal left = amount;
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                if (!entryIds.contains(row.getLong("id")) || left.signum() <= 0) {
                    continue;
                }
                BigDecimal rowAmt = row.getBigDecimal("e_amount");
                BigDecimal refund = left.min(rowAmt.subtract(row.getBigDecimal("e_refundamt")).max(BigDecimal.ZERO));
                row.set("e_refundamt", row.getBigDecimal("e_refundamt").add(refund));
                row.set("e_remainrefundamt", rowAmt.subtract(row.getBigDecimal("e_refundamt")));
                left = left.subtract(refund);
            }
        }
        BigDecimal total = bill.getBigDecimal(agent ? "payamount" : "actpayamt");
        BigDecimal refunded = bill.getBigDecimal("totalrefundedamt").add(amount);
        bill.set("totalrefundedamt", refunded);
        bill.set("totalremainrefundamt", total.subtract(refunded).max(BigDecimal.ZERO));
        bill.set("isrefund", true);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        updateRefundDetailId(billType, billId, transDetailId, entryIds == null ? null : new HashSet<>(entryIds));
        detail.set("receredtype", "1");
        detail.set("recedbilltype", billType);
        detail.set("recedbillnumber", bill.getString("billno"));
        SaveServiceHelper.save(new DynamicObject[]{detail});
        result.setSuccess(true);
        result.getSuccessPkIds().add(billId);
        return result;
    }

    /** 记录退票流水：on the payment bill, or on the given rows of an agent payment bill. */
    public static void updateRefundDetailId(String billType, long coreBillId, long transDetailId, Collection<Long> agentEntryIds) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(coreBillId, billType);
        if (bill == null) {
            return;
        }
        if (AGENT.equals(billType) && agentEntryIds != null && !agentEntryIds.isEmpty()) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                if (agentEntryIds.contains(row.getLong("id"))) {
                    row.set("e_refunddetailid", transDetailId);
                }
            }
        } else {
            bill.set("refunddetailid", transDetailId);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }
}
