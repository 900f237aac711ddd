/*
 * Runs submit on stored receipts. Bills that fail keep their status, and the rest move to "B" with
 * their settlement fields filled. The cases cover a missing settle type, status, account and
 * inner-account checks, wallet accounts, the sum of receipts drawn on one bank detail, and rows
 * with several receiving types.
 */
package kd.fi.cas.receiving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class RecBillSubmitTest extends ReceivingTestBase {

    @Test
    public void submitSettlesTotalsAndRejectsBillWithoutSettleType() {
        // Bill 202 clears its settle type, and bill 201 keeps the defaults.
        load("{\"cas_recbill\": [" + recBill(201, "A", 500, null) + ", " + recBill(202, "A", 300, "{\"settletype\": null}") + "]}");
        OperationResult result = run("submit", 201L, 202L);
        assertEquals(List.of("REC-202：结算方式不能为空。"), messages(result));
        DynamicObject submitted = stored("cas_recbill", 201);
        assertEquals("B", submitted.getString("billstatus"));
        // A submitted bill starts unsettled, with its whole 500 as the unsettled amount.
        assertEquals("unsettle", submitted.getString("settlestatus"));
        assertAmount(500, submitted.getBigDecimal("unsettleamount"));
        assertEquals("A", stored("cas_recbill", 202).getString("billstatus"));
    }

    @Test
    public void submitChecksStatusAccountsInnerAccountAndWallets() {
        // Bill 1 is already in status C. Bill 2 has no account. Bill 3 uses type 102 of biztype
        // "104". Bill 4 uses wallet account 302 with the default settle type 11. Bill 5 has amount
        // 0.
        load("""
            {"cas_receivingbilltype": [{"id": 101, "name": "Sales", "biztype": "sale"}, {"id": 102, "name": "Collect", "biztype": "104"}],
             "bd_accountbanks": [{"id": 301, "bankaccountnumber": "6222001", "company": {"id": 100}},
                                 {"id": 302, "bankaccountnumber": "6222002", "company": {"id": 100}, "iselecpayment": true}],
             "cas_recbill": [%s, %s, %s, %s, %s]}""".formatted(recBill(1, "C", 100, null), recBill(2, "A", 100, "{\"accountbank\": null}"),
                recBill(3, "A", 100, "{\"receivingtype\": {\"id\": 102}}"),
                recBill(4, "A", 100, "{\"accountbank\": {\"id\": 302, \"iselecpayment\": true}}"), recBill(5, "A", 0, null)));
        OperationResult result = run("submit", 1L, 2L, 3L, 4L, 5L);
        // The expected order is 1, 2, 5, 3, 4 rather than bill order, and the assertion pins the
        // order in which the operation reports them.
        assertEquals(List.of("REC-1：只有暂存状态的收款单才能提交。", "REC-2：收款账户不能为空。",
                "REC-5：收款金额不能为0。", "REC-3：由结算中心收款的收款单须填写内部账户。",
                "结算方式为数币钱包，收款账户才能是钱包账户。"), messages(result));
    }

    @Test
    public void receiptsOfOneDetailMayNotExceedItsAmount() {
        String fromDetail = "{\"sourcebilltype\": \"bei_transdetail_cas\", \"sourcebillid\": 60}";
        // Receipt 9 is already submitted for 300 against detail 60, which credits 500.
        load("""
            {"bei_transdetail_cas": [{"id": 60, "billno": "D-60", "creditamount": 500, "currency": {"id": 1}}],
             "cas_recbill": [%s, %s]}""".formatted(recBill(9, "B", 300, fromDetail), recBill(1, "A", 300, fromDetail)));
        OperationResult result = run("submit", 1L);
        // 300 + 300 = 600 exceeds 500, and the message names both receipts.
        assertEquals(List.of("收款单“REC-1，REC-9”收款金额之和（600）超过源单“D-60”收款金额（500），请检查。"), messages(result));
        // Resubmitting bill 1 as 200 passes, since 200 + 300 = 500 does not exceed the detail.
        assertTrue(run("submit", bill("cas_recbill", recBill(1, "A", 200, fromDetail))).isSuccess());
        assertEquals("B", stored("cas_recbill", 1).getString("billstatus"));
    }

    @Test
    public void rowsOfSeveralReceivingTypesNeedOneEachAndMixingOnlyWarns() {
        // Type 101 takes part in receivables and type 103 does not. Bill 2's default row has no
        // row receiving type.
        load("""
            {"cas_receivingbilltype": [{"id": 101, "name": "Sales", "ispartreceivable": true}, {"id": 103, "name": "Other", "ispartreceivable": false}],
             "cas_recbill": [%s, %s]}""".formatted(
                recBill(1, "A", 300, "{\"multireceivingtype\": true, \"entry\": [{\"id\": 11, \"e_actamt\": 100, \"e_receivingtype\": {\"id\": 101}},"
                        + " {\"id\": 12, \"e_actamt\": 200, \"e_receivingtype\": {\"id\": 103}}]}"),
                recBill(2, "A", 100, "{\"multireceivingtype\": true}")));
        OperationResult result = run("submit", 1L, 2L);
        // Bill 2 fails on its untyped row. Bill 1's mixing message is still reported.
        assertEquals(List.of("REC-2：第1行收款类型不能为空。",
                "REC-1：分录中同时存在参与应收和不参与应收的收款类型。"), messages(result));
        // Bill 1 is submitted despite its message, so mixing the two kinds of type only warns.
        assertEquals("B", stored("cas_recbill", 1).getString("billstatus"));
        assertEquals("A", stored("cas_recbill", 2).getString("billstatus"));
    }
}
