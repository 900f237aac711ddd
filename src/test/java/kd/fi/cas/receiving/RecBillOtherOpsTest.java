/*
 * Tests receipt-bill operations: cancel receipt, delete, delete without checks, the refund and
 * return-money pre-checks, and refund of receipts moved over from a main tenant. Each test seeds
 * receipts built by recBill, given an id, status letter, amount and optional overrides, through
 * load. It runs an operation on ids and checks messages, success ids or stored records.
 * CasBotpHelper.saveRelation records the links between bills that several of these checks read.
 */
package kd.fi.cas.receiving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.cas.helper.CasBotpHelper;

public class RecBillOtherOpsTest extends ReceivingTestBase {

    /**
     * Payment bill 900, whose source is receipt 4, acts as that receipt's refund source.
     */
    private static final String REFUND_OF_4 = "{\"id\": 900, \"sourcebilltype\": \"cas_recbill\", \"sourcebillid\": 4}";

    @Test
    public void cancelReceiptOnlyForReceivedBillsNotRefundedAndWithOpenAccounts() {
        // Bill 1 is received with nothing wrong. Bill 2 is only in C, bill 3 is refunded, bill 4's
        // account is closed, and bill 5 is linked to draft trade bill 77.
        load("{\"cas_recbill\": [%s, %s, %s, %s, %s]}".formatted(recBill(1, "D", 100, null), recBill(2, "C", 100, null),
                recBill(3, "D", 100, "{\"isrefund\": true}"),
                recBill(4, "D", 100, "{\"accountbank\": {\"id\": 303, \"acctstatus\": \"closed\"}}"), recBill(5, "D", 100, null)));
        CasBotpHelper.saveRelation("cas_recbill", 5L, "cdm_drafttradebill", 77L);
        OperationResult result = run("cancelrec", 5L, 1L, 2L, 3L, 4L);
        // Each refused bill adds one message, covering the closed account, the linked bill, the
        // wrong status and the refund, and only bill 1 passes.
        assertEquals(List.of("收款账户状态是已销户状态不允许操作取消收款。", "收款单据存在关联单据不能取消收款。", "只有已收款状态的单据允许取消收款。",
                "收款单已确认退票，不可取消收款。"), messages(result));
        assertEquals(List.of(1L), result.getSuccessPkIds());
    }

    @Test
    public void cancelReceiptNeedsItsVouchersPostedToReverseThem() {
        // Parameter cs114 is set for org 100. Bill 1's voucher 71 is unposted, while bill 2's
        // voucher 72 is posted.
        load("""
            {"cas_sysparam": [{"id": 90, "org": {"id": 100}, "cs114": "1"}],
             "gl_voucher": [{"id": 71, "sourcebilltype": "cas_recbill", "sourcebillid": 1, "ispost": false},
                            {"id": 72, "sourcebilltype": "cas_recbill", "sourcebillid": 2, "ispost": true}],
             "cas_recbill": [%s, %s]}""".formatted(recBill(1, "D", 100, null), recBill(2, "D", 100, null)));
        OperationResult result = run("cancelrec", 1L, 2L);
        // Bill 1 fails because its voucher cannot be reversed when it is not posted; bill 2
        // succeeds.
        assertEquals(List.of("取消收款失败，因为取消收款时冲销凭证失败：凭证不是已过账状态。"), messages(result));
        assertEquals(List.of(2L), result.getSuccessPkIds());
    }

    @Test
    public void cancelReceiptStopsWhenABillMadeFromItIsPastSaved() {
        load("{\"cas_recbill\": [%s], \"cas_paybill\": [{\"id\": 900, \"billno\": \"PAY-9\", \"billstatus\": \"C\", \"org\": {\"id\": 100, \"name\": \"Org One\"}}]}"
                .formatted(recBill(1, "D", 100, null)));
        // Payment bill 900, in status C, is recorded as made from receipt 1.
        CasBotpHelper.saveRelation("cas_recbill", 1L, "cas_paybill", 900L);
        OperationResult result = run("cancelrec", 1L);
        assertFalse(result.isSuccess());
        // The message starts with the receipt number, the org name of the bill made from it and
        // that bill's number, followed by the notice that the bill is not in draft.
        assertTrue(messages(result).get(0), messages(result).get(0).startsWith("REC-1cas_recbill生成了Org One公司的PAY-9cas_paybill，目前不是暂存状态"));
    }

    @Test
    public void deleteRemovesReceiptsWithoutTouchingSourcesWhenUnlicensed() {
        // Draft 2 names receipt 1 as its source and has hotaccount "2".
        load("{\"cas_recbill\": [%s, %s]}".formatted(recBill(1, "C", 100, null), recBill(2, "A", 100, "{\"sourcebillid\": 1, \"hotaccount\": \"2\"}")));
        assertTrue(run("delete", 2L).isSuccess());
        assertNull(stored("cas_recbill", 2));
        // Deleting bill 2 leaves its source receipt's status at C.
        assertEquals("C", stored("cas_recbill", 1).getString("billstatus"));
    }

    @Test
    public void deleteWithoutChecksGivesTheDraftAmountBack() {
        // Draft 70 has 300 of its 800 available, and log 80 records 500 dealt for receipt 1.
        load("""
            {"cdm_draftbillf7": [{"id": 70, "amount": 800, "availableamount": 300}],
             "cdm_draftbill_log": [{"id": 80, "draftid": 70, "sourcebilltype": "cas_recbill", "sourcebillid": 1, "dealamount": 500, "deleteflag": "0"}],
             "cas_recbill": [%s]}""".formatted(recBill(1, "A", 500, """
                {"settletype": {"id": 12}, "draftbill": [{"fbasedataid": {"id": 70}}],
                 "cas_draftinfo": [{"draftbillinfo": {"id": 70}, "transamount": 500, "draftbilllogid": 80}]}""")));
        assertTrue(run("deletenotvalidate", 1L).isSuccess());
        assertNull(stored("cas_recbill", 1));
        // The draft log entry is flagged as deleted, not removed.
        assertEquals("1", stored("cdm_draftbill_log", 80).getString("deleteflag"));
        // The 500 comes back to the draft: 300 + 500 = 800.
        assertAmount(800, stored("cdm_draftbillf7", 70).getBigDecimal("availableamount"));
    }

    @Test
    public void refundNeedsAReceivedUnrefundedUnsettledBillWithItsRefundBill() {
        // Only receipt 4 has a refund source (REFUND_OF_4), but its row is fully settled, 100 of
        // 100.
        load("{\"cas_recbill\": [%s, %s, %s, %s], \"cas_paybill\": [%s]}".formatted(recBill(1, "D", 100, null), recBill(2, "C", 100, null),
                recBill(3, "D", 100, "{\"isrefund\": true}"),
                recBill(4, "D", 100, "{\"entry\": [{\"id\": 41, \"e_actamt\": 100, \"e_settledamt\": 100}]}"), REFUND_OF_4));
        // One message per bill: bill 1 lacks a refund source, bill 2 is not received, bill 3 is
        // already refunded and bill 4 is settled.
        assertEquals(List.of("退票失败。收款单找不到对应的退款源单。", "只有已收款状态的单据才可以退票。", "已确认退票的收款单，不允许重复退票。",
                "已结算的收款单不允许退票，请先手工取消结算。"), messages(run("refundpre", 1L, 2L, 3L, 4L)));
    }

    @Test
    public void returnMoneyRefusesBillsMadeFromAPayBill() {
        load("{\"cas_recbill\": [%s], \"cas_paybill\": [%s]}".formatted(recBill(4, "D", 100, null), REFUND_OF_4));
        // Before any relation exists, receipt 4 passes the return-money check.
        assertTrue(run("returnmoneypre", 4L).isSuccess());
        CasBotpHelper.saveRelation("cas_paybill", 900L, "cas_recbill", 4L);
        // Once payment bill 900 is linked to receipt 4, return money is refused.
        assertEquals(List.of("您选择的收款单已关联付款单，不允许退款。"), messages(run("returnmoneypre", 4L)));
    }

    /**
     * Pay bill 900 carries refundbillid 500, and local pay bill 901 has a row pointing at 900.
     * Receipt 1's row points at 500, while receipt 2's points at 501, which no pay bill carries as
     * refundbillid.
     */
    private static final String TRANSFERRED = """
            {"cas_xnyostenant": [{"id": 1, "tenantid": "t-main", "accountid": "a-1", "tenanttype": "main"}],
             "cas_paybill": [{"id": 900, "billno": "MAIN-PAY", "refundbillid": 500},
                             {"id": 901, "billno": "LOCAL-PAY", "entry": [{"id": 9011, "e_transbillid": "900"}]}],
             "cas_recbill": [%s, %s]}""".formatted(recBill(1, "D", 100, "{\"entry\": [{\"id\": 11, \"e_transbillid\": \"500\"}]}"),
            recBill(2, "D", 100, "{\"entry\": [{\"id\": 21, \"e_transbillid\": \"501\"}]}"));

    @Test
    public void refundOfTransferredReceiptRefundsTheLocalCopyOfTheMainPayBill() {
        load(TRANSFERRED);
        OperationResult result = run("refund", 1L);
        // Receipt 1 reaches pay bill 900 through 500, and the refund succeeds.
        assertTrue(messages(result).toString(), result.isSuccess());
    }

    @Test
    public void refundOfTransferredReceiptsPassesOverOneWithoutAMainPayBill() {
        load(TRANSFERRED);
        // Receipt 2, which has no matching main pay bill, does not make the batch fail.
        OperationResult result = run("refund", 2L, 1L);
        assertTrue(messages(result).toString(), result.isSuccess());
    }
}
