/*
 * Runs the receive operation, "rec", on stored receipts. A bill in status C moves to "D", gets the
 * context user as cashier, and books a bank journal line and a business log entry. Bills that fail
 * a check keep their status. Further cases cover the automatic refund of a paid bill, rejections
 * for closed accounts, uninitialized orgs, agent rows and vanished pay bills, pushing an agent
 * receipt on to the real receiving org, and drawing a selected draft for the received amount.
 */
package kd.fi.cas.receiving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

public class ReceivRecOpTest extends ReceivingTestBase {

    @Test
    public void receiveMarksAuditedBillPaidAndBooksItsJournal() {
        // Bill 202 is still in status A, so only 201 can be received.
        load("{\"cas_recbill\": [" + recBill(201, "C", 500, null) + ", " + recBill(202, "A", 300, null) + "]}");
        OperationResult result = run("rec", 201L, 202L);
        assertEquals(List.of("只有已审核的单据才能收款。"), messages(result));
        DynamicObject received = stored("cas_recbill", 201);
        assertEquals("D", received.getString("billstatus"));
        // Cashier 1001 is the user id that load puts in the context.
        assertEquals(1001L, received.getLong("cashier"));
        List<DynamicObject> journals = Store.find("cas_bankjournal");
        assertEquals(1, journals.size());
        assertEquals(201L, journals.get(0).getLong("sourcebillid"));
        // The journal line debits the receipt's full 500 and links back to the receipt through
        // sourcebillid.
        assertAmount(500, journals.get(0).getBigDecimal("debitamount"));
        assertEquals("单据REC-201收款500。", Store.find("bos_log_business").get(0).getString("opdescription"));
        assertEquals("A", stored("cas_recbill", 202).getString("billstatus"));
    }

    @Test
    public void receivedRefundOfAPaidBillIsRefundedAutomaticallyAfterCommit() {
        // Auto-refund is on for org 100. The receipt names refund detail 77, and its row points at
        // pay bill PAY-1, which is paid and has 500 left to refund.
        load("""
            {"cas_sysparam": [{"id": 90, "org": {"id": 100}, "detail_auto_refund": true}],
             "bei_transdetail_cas": [{"id": 77, "refundsource": "bank"}],
             "cas_paybill": [{"id": 900, "billno": "PAY-1", "billstatus": "D", "totalremainrefundamt": 500}],
             "cas_recbill": [%s]}""".formatted(recBill(201, "C", 500, """
                {"refunddetailid": 77, "entry": [{"id": 2011, "e_actamt": 500, "e_receivableamt": 500,
                 "e_corebilltype": "cas_paybill", "e_corebillno": "PAY-1"}]}""")));
        OperationResult result = run("rec", 201L);
        assertTrue(messages(result).toString(), result.isSuccess());
        // After the receive, the pay bill carries the receipt's refund detail id.
        assertEquals(77L, stored("cas_paybill", 900).getLong("refunddetailid"));
    }

    @Test
    public void receiveCheckRejectsClosedAccountsUninitializedOrgsAgentsAndLostPayBills() {
        // This cas_cashmgtinit list replaces BASE's list. Org 200 therefore has an unfinished
        // init, and org 300 has no init row at all, yet both give the same kind of message.
        // Account 303 exists only inline on bill 1, marked closed.
        load("""
            {"cas_cashmgtinit": [{"id": 5, "org": {"id": 100}, "isfinishinit": true, "currentperiod": {"id": 9}},
                                 {"id": 6, "org": {"id": 200}, "isfinishinit": false, "currentperiod": {"id": 9}}],
             "cas_recbill": [%s, %s, %s, %s, %s]}""".formatted(
                recBill(1, "C", 100, "{\"accountbank\": {\"id\": 303, \"number\": \"A303\", \"acctstatus\": \"closed\"}}"),
                recBill(2, "C", 100, "{\"org\": {\"id\": 200, \"name\": \"Org Two\"}}"),
                recBill(3, "C", 100, "{\"isagent\": true}"),
                recBill(4, "C", 100, "{\"entry\": [{\"id\": 41, \"e_actamt\": 100, \"e_corebilltype\": \"cas_paybill\", \"e_corebillno\": \"PAY-X\"}]}"),
                recBill(5, "C", 100, "{\"org\": {\"id\": 300, \"name\": \"Org Three\"}}")));
        OperationResult result = run("rec", 1L, 2L, 3L, 4L, 5L);
        // Bill 3 is an agent receipt whose default row has no real receiving org. The fourth
        // message reports that no enabled receipt-to-receipt conversion rule exists, since this
        // test loads no botp_crlist rows. Bill 4's row names a pay bill that is not stored.
        assertEquals(List.of("账户A303已销户，无法进行业务处理。", "组织“Org Two”未结束出纳初始化。",
                "代理收款单的每行分录都须填写实际收款组织。",
                "不存在从cas_recbill到cas_recbill的已启用转换规则。", "收款明细第1行：付款单PAY-X已不存在，无法关联该付款单并确认收款。",
                "组织“Org Three”未结束出纳初始化。"), messages(result));
        assertFalse(result.isSuccess());
        // No bill reaches status D when every one of them fails.
        assertTrue(find("cas_recbill", "billstatus", "D").isEmpty());
    }

    @Test
    public void agentReceiptPushesReceiptToRealReceiverAndPaysItOn() {
        // The conversion rule splits by row, taking the new receipt's org from the row's real
        // receiving company, its amount from e_actamt and its agent flag from e_isagent.
        load("""
            {"botp_crlist": [{"id": 1, "sourceentitynumber": "cas_recbill", "targetentitynumber": "cas_recbill", "enabled": "1",
                              "splitentry": "entry", "fieldmap": [{"target": "org", "source": "entry.realreccompany"},
                              {"target": "actrecamt", "source": "entry.e_actamt"}, {"target": "isagent", "source": "entry.e_isagent"}]}],
             "cas_recbill": [%s]}""".formatted(recBill(201, "C", 500,
                "{\"isagent\": true, \"entry\": [{\"id\": 2011, \"e_actamt\": 500, \"realreccompany\": {\"id\": 200}}]}")));
        OperationResult result = run("rec", 201L);
        assertTrue(messages(result).toString(), result.isSuccess());
        // The pushed receipt belongs to org 200 and carries the row's 500.
        List<DynamicObject> pushed = find("cas_recbill", "org.id", 200L);
        assertEquals(1, pushed.size());
        assertAmount(500, pushed.get(0).getBigDecimal("actrecamt"));
        List<DynamicObject> payBills = Store.find("cas_paybill");
        assertEquals(1, payBills.size());
        assertEquals(200L, payBills.get(0).getLong("payee"));
        // The pay bill's payee name comes from org 200 in BASE.
        assertEquals("Org Two", payBills.get(0).getString("payeename"));
        assertAmount(500, payBills.get(0).getBigDecimal("actpayamt"));
    }

    @Test
    public void batchSelectedDraftIsTakenForTheReceivedAmountAndCompleted() {
        // Draft 70 for 800 appears in three entities: under its number, with its available amount,
        // and as a receivable bill with an empty rectype and no casentry rows. The receipt uses
        // settle type 12.
        load("""
            {"cdm_payandrecdraft_f7": [{"id": 70, "draftbillno": "DR-70", "amount": 800, "currency": {"id": 1}}],
             "cdm_draftbillf7": [{"id": 70, "amount": 800, "availableamount": 800}],
             "cdm_receivablebill": [{"id": 70, "rectype": "", "casentry": []}],
             "cas_recbill": [%s]}""".formatted(recBill(201, "C", 500, "{\"settletype\": {\"id\": 12}}")));
        // The draft ids and the batch selection are passed as JSON array text in the option.
        OperationResult result = run("rec", option("draftids", "[70]", "batchselect", "[201]", "selectdraft", "true"), 201L);
        assertTrue(messages(result).toString(), result.isSuccess());
        DynamicObject bill = stored("cas_recbill", 201);
        assertEquals("DR-70", bill.getString("settletnumber"));
        DynamicObject info = bill.getDynamicObjectCollection("cas_draftinfo").get(0);
        // Only the receipt's 500 is taken from the 800 draft.
        assertAmount(500, info.getBigDecimal("transamount"));
        List<DynamicObject> logs = Store.find("cdm_draftbill_log");
        assertEquals(1, logs.size());
        // The single log, of type complete, is linked from the receipt's draft info row by its id.
        assertEquals(logs.get(0).getLong("id"), info.getLong("draftbilllogid"));
        assertEquals("complete", logs.get(0).getString("operatetype"));
        // 800 - 500 = 300 stays available on the draft.
        assertAmount(300, stored("cdm_draftbillf7", 70).getBigDecimal("availableamount"));
        DynamicObject draft = stored("cdm_receivablebill", 70);
        assertEquals("1", draft.getString("rectype"));
        // The receivable bill gains a row pointing at receipt 201, with a non-empty batch value.
        DynamicObject casRow = draft.getDynamicObjectCollection("casentry").get(0);
        assertEquals(201L, casRow.getLong("cas_billid"));
        assertFalse(casRow.getString("cas_batch").isEmpty());
    }
}
