/*
 * Exercises five small payment-bill operations against a store seeded from JSON: bank rejection
 * (bitback), creating and deleting purchase-payment records, importing a payment scheme template,
 * the payment-info change checks, and audit. Each test seeds the data with loadStore and then
 * calls run with an operation, an entity, an optional option map and bill ids. It then checks the
 * success ids, the messages and the fields re-read through stored or find.
 */
package kd.fi.cas.paymentsave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.cas.JobTestSupport;

public class PaySmallOpsTest extends JobTestSupport {

    @Test
    public void bitBackReturnsBeingBillsToAudited() {
        // Bill 1 is in status E with a pay date and a commit flag. Bill 2 is already in C, so only
        // bill 1 can be rejected.
        loadStore("""
            {"cas_paybill": [{"id": 1, "billno": "P1", "billstatus": "E", "paydate": "2024-01-02", "iscommitbe": "1"},
                             {"id": 2, "billno": "P2", "billstatus": "C"}]}""");
        // The isbitback option marks the call as coming from the bank side, and bitbackopinion is
        // what ends up in repulsedreason.
        OperationResult result = run("bitback", "cas_paybill", option("isbitback", "1", "bitbackopinion", "refused"), 1L, 2L);
        assertEquals(Collections.singletonList(1L), result.getSuccessPkIds());
        // Bill 2 gives the one message, that only bills in payment-processing status can be
        // rejected.
        assertEquals(List.of("只能对付款处理中状态的付款处理单操作打回。"), messages(result));
        DynamicObject bill = stored("cas_paybill", 1L);
        // A rejected bill goes back to C, loses its pay date and has its commit flag reset to "0".
        assertEquals("C", bill.getString("billstatus"));
        assertNull(bill.getDate("paydate"));
        assertEquals("0", bill.getString("iscommitbe"));
        assertEquals("refused", bill.getString("repulsedreason"));
        // only the bank interface may reject: without the flag nothing changes
        result = run("bitback", "cas_paybill", null, 2L);
        assertFalse(result.isSuccess());
        // Without the option the call is refused as a whole, saying rejection is only allowed from
        // the bank documents' background call.
        assertEquals(List.of("打回操作仅允许银行单据后台调用。"), messages(result));
        assertEquals("C", stored("cas_paybill", 2L).getString("billstatus"));
    }

    @Test
    public void purchasePayRecordsAreMadeAndRemoved() {
        loadStore("""
            {"cas_paybill": [{"id": 1, "billno": "P1", "actpayamt": 100}, {"id": 2, "billno": "P2", "actpayamt": 50}],
             "cas_purpayrecord": [{"id": 9, "sourcebillid": 1}]}""");
        // Bill 1 already owns record 9, while bill 2 has none and gets one.
        assertTrue(run("pregenpurpay", "cas_paybill", null, 1L, 2L).isSuccess());
        List<DynamicObject> records = find("cas_purpayrecord", "sourcebillid", 2L);
        assertEquals(1, records.size());
        // The new record's amount is bill 2's actpayamt of 50.
        assertAmount(50, records.get(0).getBigDecimal("amount"));
        // Bill 1 still has exactly one record, so pregenpurpay does not add a second record next
        // to an existing one.
        assertEquals(1, find("cas_purpayrecord", "sourcebillid", 1L).size());
        // Deleting for bill 1 removes only the records whose sourcebillid is 1.
        assertTrue(run("delpurpay", "cas_paybill", null, 1L).isSuccess());
        assertTrue(find("cas_purpayrecord", "sourcebillid", 1L).isEmpty());
        assertEquals(1, find("cas_purpayrecord", "sourcebillid", 2L).size());
    }

    @Test
    public void importTemplateFillsSchemeValues() {
        // Scheme 5 is enabled and carries account 30, settlement type 40, channel, usage and an
        // expense item; scheme 6 is disabled. Bill 2 comes from bei_intelpay with its own
        // settlement type 41, and bill 3 is in status C.
        loadStore("""
            {"cas_interpayplan": [{"id": 5, "number": "PL1", "enable": "1", "payeracctbank": {"id": 30}, "settletype": {"id": 40},
                                   "paymentchannel": "bei", "usage": "salary", "e_expenseitem": {"id": 50}},
                                  {"id": 6, "number": "PL2", "enable": "0"}],
             "bd_accountbanks": [{"id": 30, "bankaccountnumber": "6222", "bank": {"id": 60}, "openorg": {"id": 100}}],
             "cas_paybill": [{"id": 1, "billstatus": "A", "payeracctcash": {"id": 70}, "entry": [{"id": 11}]},
                             {"id": 2, "billstatus": "A", "sourcebilltype": "bei_intelpay", "settletype": {"id": 41}},
                             {"id": 3, "billstatus": "C", "usage": "old"}]}""");
        OperationResult result = run("imptemplate", "cas_paybill", option("tempid", "5"), 1L, 2L, 3L);
        // Bill 3, in status C, is left out while the draft bills 1 and 2 succeed.
        assertEquals(List.of(1L, 2L), result.getSuccessPkIds());
        DynamicObject bill = stored("cas_paybill", 1L);
        assertEquals(30L, bill.getLong("payeracctbank"));
        // Payer bank 60 and open org 100 are read from account 30's bank and openorg, not from the
        // scheme itself.
        assertEquals(60L, bill.getLong("payerbank"));
        // Setting the bank account clears the cash account 70 that bill 1 had.
        assertNull(bill.get("payeracctcash"));
        assertEquals(100L, bill.getLong("openorg"));
        assertEquals(40L, bill.getLong("settletype"));
        assertEquals("bei", bill.getString("paymentchannel"));
        DynamicObject row = bill.getDynamicObjectCollection("entry").get(0);
        // Entry rows take settleorg from the account's openorg (100) and the expense item from the
        // scheme.
        assertEquals(100L, row.getLong("settleorg"));
        assertEquals(50L, row.getLong("e_expenseitem"));
        // bank-sourced bills keep their own account and settlement type
        bill = stored("cas_paybill", 2L);
        assertEquals(41L, bill.getLong("settletype"));
        // Bill 2 keeps settlement type 41 and gets no payer account, yet still takes the scheme's
        // usage.
        assertEquals(0L, bill.getLong("payeracctbank"));
        assertEquals("salary", bill.getString("usage"));
        // Bill 3 keeps its old usage because it was not processed.
        assertEquals("old", stored("cas_paybill", 3L).getString("usage"));
        // a disabled scheme is refused
        result = run("imptemplate", "cas_paybill", option("tempid", "6"), 1L);
        assertFalse(result.isSuccess());
        assertEquals(1, messages(result).size());
    }

    @Test
    public void payInfoChangeNeedsUnmatchedAllowedBill() {
        // Parameter cs195 for org 100 lists C and D as statuses allowed to start a change. Each
        // later bill breaks one condition: bill 2 is matched, bill 3 is in B, bill 4 has matchflag
        // 3 and an entrust org, and bill 5 already has changestatus "1".
        loadStore("""
            {"cas_sysparam": [{"id": 1, "org": {"id": 100}, "cs195": ",C,D,"}],
             "cas_paybill": [{"id": 1, "billno": "P1", "org": {"id": 100}, "billstatus": "C", "matchflag": "0"},
                             {"id": 2, "billno": "P2", "org": {"id": 100}, "billstatus": "C", "matchflag": "1"},
                             {"id": 3, "billno": "P3", "org": {"id": 100}, "billstatus": "B", "matchflag": "0"},
                             {"id": 4, "billno": "P4", "org": {"id": 100}, "billstatus": "C", "matchflag": "3", "entrustorg": {"id": 200}},
                             {"id": 5, "billno": "P5", "org": {"id": 100}, "billstatus": "C", "matchflag": "0", "changestatus": "1"}]}""");
        assertTrue(run("paypushchg", "cas_paybill", null, 1L).isSuccess());
        assertEquals(List.of("已匹配的单据，不允许发起变更。"), messages(run("paypushchg", "cas_paybill", null, 2L)));
        // recpushchg runs the same checks as paypushchg. Status B is not in cs195's list, so bill
        // 3 is refused.
        assertEquals(List.of("根据系统参数允许发起变更的单据状态配置，您所选单据的单据状态不允许进行支付信息变更。"),
                messages(run("recpushchg", "cas_paybill", null, 3L)));
        assertEquals(List.of("委托付款上游单据，不允许进行付款信息变更。"), messages(run("paypushchg", "cas_paybill", null, 4L)));
        assertEquals(List.of("该单据正在变更支付信息流程中，无法再次变更。"), messages(run("recpushchg", "cas_paybill", null, 5L)));
        // One refused bill in the batch (bill 2) makes the whole result unsuccessful, even though
        // bill 1 passes alone.
        assertFalse(run("paypushchg", "cas_paybill", null, 1L, 2L).isSuccess());
    }

    @Test
    public void auditNeedsCounterPayeeAndNoAccountOnEntrustedBills() {
        // Bill 1 uses the counter channel with a payee name. Bill 2 has an entrust org plus a
        // settlement type. Bill 3 uses the counter channel without a payee name.
        loadStore("""
            {"cas_paybill": [{"id": 1, "billstatus": "B", "paymentchannel": "counter", "payeename": "ACME"},
                             {"id": 2, "billstatus": "B", "entrustorg": {"id": 200}, "settletype": {"id": 40}},
                             {"id": 3, "billstatus": "B", "paymentchannel": "counter"}]}""");
        OperationResult result = run("audit", "cas_paybill", null, 1L, 2L);
        assertEquals(Collections.singletonList(1L), result.getSuccessPkIds());
        assertEquals("C", stored("cas_paybill", 1L).getString("billstatus"));
        assertEquals("B", stored("cas_paybill", 2L).getString("billstatus"));
        // The message says that once an entrust org is set, settlement type and payer account must
        // be empty.
        assertEquals(List.of("“委托付款组织”有值时，“结算方式”和“付款账号”不能有值。"), messages(result));
        result = run("audit", "cas_paybill", null, 3L);
        // A counter payment without a payee name fails audit and stays in B.
        assertFalse(result.isSuccess());
        assertEquals("B", stored("cas_paybill", 3L).getString("billstatus"));
    }
}
