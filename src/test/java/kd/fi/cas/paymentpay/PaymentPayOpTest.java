/*
 * Tests the pay operation on payment bills: status checks, payer account and draft checks,
 * header-versus-row totals, paying with a chosen draft, fee options, and paying a transfer bill's
 * source bill. Bills come from PayTestBase.bill, which builds an 800 payment from account 21 with
 * one 800 row. Refused bills are checked to keep status C. Paid bills move to D, record the
 * cashier and gain a journal linked by BOTP.
 */
package kd.fi.cas.paymentpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.cas.helper.CasBotpHelper;

public class PaymentPayOpTest extends PayTestBase {

    @Test
    public void payConfirmsAuditedBillsAndBooksTheirJournal() {
        load("{'cas_paybill':[" + bill(1, "C", "") + "," + bill(2, "A", "") + "]}");
        // Bill 2 is status A, not audited or awaiting a draft, so it is refused while bill 1 pays.
        OperationResult result = run("pay", "cas_paybill", null, 1L, 2L);
        assertEquals(Collections.singletonList(1L), result.getSuccessPkIds());
        assertTrue(text(result).contains("只有已审核或票据处理中的单据才能付款"));
        DynamicObject paid = stored("cas_paybill", 1);
        assertEquals("D", paid.getString("billstatus"));
        assertEquals(1001L, paid.getLong("cashier"));
        List<DynamicObject> journals = find("cas_bankjournal", "sourcebillid", 1L);
        assertEquals(1, journals.size());
        // The journal credits the bill's 800, and it is the bill's only BOTP target.
        assertAmount(800, journals.get(0).getBigDecimal("creditamount"));
        assertEquals(Collections.singleton(journals.get(0).getLong("id")), CasBotpHelper.getDestBillBySrcBill("cas_paybill", 1L, "cas_bankjournal"));
        assertEquals("A", stored("cas_paybill", 2).getString("billstatus"));
    }

    @Test
    public void payChecksThePayerAccountAndTheChosenDrafts() {
        // Bill 1 uses payer account 22, which the test expects to be reported as frozen. Bill 2
        // keeps the default account.
        load("{'cas_paybill':[" + bill(1, "C", "'payeracctbank':{'id':22}") + "," + bill(2, "C", "") + "]}");
        OperationResult frozen = run("pay", "cas_paybill", null, 1L);
        assertTrue(text(frozen).contains("付款账户6222002已冻结"));
        assertEquals("C", stored("cas_paybill", 1).getString("billstatus"));
        // a validate-only run takes no locks and finds no fault in a sound bill
        assertEquals("", text(run("pay", "cas_paybill", option("onlyvalidate", "true"), 2L)));
        // a call from the fund centre (byfca) skips the payer account check
        assertTrue(run("pay", "cas_paybill", option("byfca", "true"), 1L).isSuccess());
        // Draft 799 is not in the store, so the bill is refused and stays C.
        OperationResult noDraft = run("pay", "cas_paybill", option("draftids", "[799]"), 2L);
        assertTrue(text(noDraft).contains("票据799不存在"));
        assertEquals("C", stored("cas_paybill", 2).getString("billstatus"));
        // a header amount that differs from its rows is refused
        load("{'cas_paybill':[" + bill(3, "C", "'entry':[{'e_actamt':500}]") + "]}");
        assertTrue(text(run("pay", "cas_paybill", null, 3L)).contains("的合计"));
        assertEquals("C", stored("cas_paybill", 3).getString("billstatus"));
    }

    @Test
    public void payWithChosenDraftFillsDraftRowsAndCompletesItsLock() {
        String draft = "{'id':701,'draftbillno':'DR-1','amount':800,'availableamount':800,'currency':{'id':1},'rptype':'receivebill'}";
        // Settlement type 2 with draft 701 of 800, stored in both draft entities that the pay
        // operation reads and updates.
        load("{'cas_paybill':[" + bill(1, "C", "'settletype':{'id':12,'settlementtype':'2'}") + "],"
                + "'cdm_payandrecdraft_f7':[" + draft + "],'cdm_draftbillf7':[" + draft + "]}");
        assertTrue(run("pay", "cas_paybill", option("draftids", "[701]"), 1L).isSuccess());
        DynamicObject paid = stored("cas_paybill", 1);
        assertEquals("DR-1", paid.getString("settletnumber"));
        assertEquals(701L, paid.getDynamicObjectCollection("cas_draftinfo").get(0).getLong("draftbillinfo"));
        // The draft's available 800 is fully used, leaving 0, and its lock log ends with complete.
        assertEquals(0, stored("cdm_draftbillf7", 701).getBigDecimal("availableamount").signum());
        assertEquals("complete", find("cdm_draftbill_log", "draftid", 701L).get(0).getString("operatetype"));
    }

    @Test
    public void payFeeOptionSetsTotalAndUnmatchedAmountsByFeePayer() {
        load("{'cas_paybill':[" + bill(1, "C", "") + "," + bill(2, "C", "'feepayer':'rec'") + "]}");
        // With fee 10, the payer-paid bill 1 reaches 800+10=810 for both its total and its
        // unmatched pay amount. Bill 2's fee is paid by the receiver, so its total stays 800 and
        // its unmatched receive amount is 800-10=790.
        assertTrue(run("pay", "cas_paybill", option("cs1046", "3", "fee", "10", "singlestream", "false"), 1L, 2L).isSuccess());
        DynamicObject payerPays = stored("cas_paybill", 1);
        assertAmount(810, payerPays.getBigDecimal("totalpayamt"));
        assertAmount(810, payerPays.getBigDecimal("unmatchamountpay"));
        DynamicObject receiverPays = stored("cas_paybill", 2);
        assertAmount(800, receiverPays.getBigDecimal("totalpayamt"));
        assertAmount(790, receiverPays.getBigDecimal("unmatchamountrec"));
    }

    @Test
    public void payOfTransferBillPaysItsSourceBillToo() {
        // Bill 1 is a transfer bill whose source is payment bill 2, and it has an apply org and an
        // actual trade date.
        load("{'cas_paybill':[" + bill(1, "C", "'applyorg':{'id':100},'sourcebilltype':'cas_paybill','sourcebillid':2,"
                + "'acttradedate':'2026-12-11'") + ","
                + bill(2, "C", "") + "]}");
        assertTrue(run("pay", "cas_paybill", null, 1L).isSuccess());
        assertEquals("D", stored("cas_paybill", 2).getString("billstatus"));
        // the source bill takes the pay date of its transfer bill
        assertEquals(stored("cas_paybill", 1).getDate("acttradedate"), stored("cas_paybill", 2).getDate("paydate"));
        // Bill 2 is paid through bill 1 and also gets its own journal.
        assertFalse(find("cas_bankjournal", "sourcebillid", 2L).isEmpty());
    }
}
