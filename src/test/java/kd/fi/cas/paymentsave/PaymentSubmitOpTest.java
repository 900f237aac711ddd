/*
 * Tests submit on payment bills that were stored directly as drafts. Submit moves status A to B
 * and fills the settlement and matching amounts. Bills that break a rule are refused and stay in
 * A, and from the form the account's settlement-type limit is only a warning. Bills come from
 * PaymentSaveOpTest's payBill and loadWith, are written with Store.save and are submitted by id.
 */
package kd.fi.cas.paymentsave;

import static kd.fi.cas.paymentsave.PaymentSaveOpTest.loadWith;
import static kd.fi.cas.paymentsave.PaymentSaveOpTest.payBill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.fi.cas.JobTestSupport;

public class PaymentSubmitOpTest extends JobTestSupport {

    @Test
    public void submitMovesSavedBillsOnAndKeepsOthers() {
        loadWith("{}");
        // A fee of 5 with feepayer "rec" puts the fee on the payee side.
        DynamicObject saved = payBill("{\"id\": 1, \"billno\": \"P1\", \"fee\": 5, \"feepayer\": \"rec\"}");
        DynamicObject submitted = payBill("{\"id\": 2, \"billno\": \"P2\", \"billstatus\": \"B\"}");
        // Storing bypasses the save operation, so only submit's own checks and derivations apply.
        Store.save(saved, submitted);
        OperationResult result = run("submit", "cas_paybill", null, 1L, 2L);
        assertEquals(List.of(1L), result.getSuccessPkIds());
        // P2 is already in B and is refused with the one draft-status message.
        assertEquals(List.of("单据必须处于暂存状态才能提交。"), messages(result));
        DynamicObject p1 = stored("cas_paybill", 1L);
        assertEquals("B", p1.getString("billstatus"));
        assertEquals("unsettle", p1.getString("settlestatus"));
        // the payee bears the fee: it leaves the receiving side, not the paying side
        assertAmount(95, p1.getBigDecimal("unmatchamountrec"));
        assertAmount(100, p1.getBigDecimal("unmatchamountpay"));
        assertEquals("B", stored("cas_paybill", 2L).getString("billstatus"));
    }

    @Test
    public void submitRejectsBillsBreakingItsRules() {
        // Each case breaks one rule. Cash settlement 41 has no cash account, and a cash account is
        // used with Wire. Account 32 is frozen and supplier 601 disabled. isdiffcur is set with
        // dpcurrency equal to currency 1. Inline settlement type 43 allows only the bei channel
        // while the bill uses onlinebank.
        Map<String, String> cases = Map.ofEntries(
                Map.entry("{\"actpayamt\": 0, \"entry\": [{\"e_payableamt\": 0}]}", "付款金额必须大于0。"),
                Map.entry("{\"settletype\": {\"id\": 41}}", "结算方式为现金时，付款现金账户不能为空。"),
                Map.entry("{\"payeracctcash\": {\"id\": 31}, \"payeracctbank\": null}",
                        "结算方式不是现金时，付款现金账户必须为空。"),
                Map.entry("{\"paymentchannel\": \"bei\", \"payeebanknum\": \"\", \"reccity\": \"X\", \"recprovince\": \"Y\"}",
                        "银企互联付款须填写收款人名称和收款账号。"),
                Map.entry("{\"iscrosspay\": true, \"payeeenname\": \"ACME\"}", "跨境支付须填写收款国家/地区。"),
                Map.entry("{\"payeracctbank\": {\"id\": 32}}", "付款银行账户6333已冻结。"),
                Map.entry("{\"payee\": 601, \"payeename\": \"Old Supplier\"}", "收款方“Old Supplier”在基础资料中已经被禁用，请检查。"),
                Map.entry("{\"isdiffcur\": true, \"dpcurrency\": {\"id\": 1}}", "收付款币种一致，请选择非异币种付款。"),
                Map.entry("{\"paymentchannel\": \"onlinebank\", \"settletype\": {\"id\": 43, \"name\": \"Bank only\", \"paymentchannel\": \"bei\"}}",
                        "结算方式【Bank only】的限定支付渠道为【银企互联】，请修改后提交。"));
        for (Map.Entry<String, String> c : cases.entrySet()) {
            // Each case reseeds a shorter settlement-type list that replaces BASE's, so earlier
            // bills do not carry over.
            loadWith("{\"bd_settlementtype\": [{\"id\": 41, \"name\": \"Cash\", \"settlementtype\": \"4\"}, {\"id\": 40, \"name\": \"Wire\","
                    + " \"settlementtype\": \"0\"}]}");
            DynamicObject bill = payBill(c.getKey());
            // A fixed id lets submit target the bill and stored re-read it.
            bill.set("id", 5L);
            Store.save(bill);
            OperationResult result = run("submit", "cas_paybill", null, 5L);
            assertTrue(c.getKey() + " -> " + messages(result), messages(result).contains(c.getValue()));
            // A refused bill stays a draft.
            assertEquals("A", stored("cas_paybill", 5L).getString("billstatus"));
        }
    }

    @Test
    public void settleTypeOutsideAccountLimitOnlyWarnsOnTheForm() {
        // Account 30 is limited to settlement type 41, while the default bill uses 40.
        loadWith("""
            {"bd_accountbanks": [{"id": 30, "bankaccountnumber": "6222", "company": {"id": 100},
                "currency": [{"fbasedataid": {"id": 1}}], "settlementtype": [{"fbasedataid": {"id": 41}}]}]}""");
        Store.save(payBill("{\"id\": 1}"));
        // With fromview set, the limit check only warns: the bill succeeds, moves to B and the
        // message is still returned.
        OperationResult result = run("submit", "cas_paybill", option("fromview", "true"), 1L);
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertEquals(List.of("结算方式不在付款账户的限定范围内，请注意。"), messages(result));
        assertEquals("B", stored("cas_paybill", 1L).getString("billstatus"));
    }
}
