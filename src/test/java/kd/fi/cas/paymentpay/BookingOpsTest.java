/*
 * Tests booking paid payment bills into cas_bankjournal and taking those journals back, plus
 * matching a bank transaction detail to a different-currency bill. The bill-to-journal link is a
 * BOTP relation, which the tests read through CasBotpHelper. The cancel test seeds that relation
 * with PayTestBase.linkSql. The bill's matchflag changes with each step: 0 after booking, 3 after
 * cancelling, 1 after matching.
 */
package kd.fi.cas.paymentpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.cas.helper.CasBotpHelper;

public class BookingOpsTest extends PayTestBase {

    /**
     * Three 800 journals, one each for bills 1 to 3. Journal 902 is already ticked against a bank
     * statement, and journal 903 is dated a month earlier, in what the test expects to be a closed
     * period.
     */
    private static final String JOURNALS = "'cas_bankjournal':["
            + "{'id':901,'org':{'id':100},'bookdate':'2026-12-10','creditamount':800,'sourcebilltype':'cas_paybill','sourcebillid':1,'sourcebillnumber':'FK-1'},"
            + "{'id':902,'org':{'id':100},'bookdate':'2026-12-10','creditamount':800,'sourcebilltype':'cas_paybill','sourcebillid':2,'sourcebillnumber':'FK-2','ischeck':true},"
            + "{'id':903,'org':{'id':100},'bookdate':'2026-11-20','creditamount':800,'sourcebilltype':'cas_paybill','sourcebillid':3,'sourcebillnumber':'FK-3'}]";

    @Test
    public void manualBookBooksPaidBillsOnce() {
        load("{'cas_paybill':[" + bill(1, "D", "") + "," + bill(2, "C", "") + "]}");
        // Bill 2 is status C, not paid, and is refused with a message prefixed by its number. Bill
        // 1 gets exactly one journal.
        OperationResult result = run("manualbook", "cas_paybill", option("cdm_promissory_book", "true"), 1L, 2L);
        assertEquals(Collections.singletonList(1L), result.getSuccessPkIds());
        assertTrue(text(result).contains("FK-2：只有已付款的付款单才能登账。"));
        List<DynamicObject> journals = find("cas_bankjournal", "sourcebillid", 1L);
        assertEquals(1, journals.size());
        // The new journal is the only BOTP target of bill 1, and the bill's matchflag is 0.
        assertEquals(Collections.singleton(journals.get(0).getLong("id")), CasBotpHelper.getDestBillBySrcBill("cas_paybill", 1L, "cas_bankjournal"));
        assertEquals("0", stored("cas_paybill", 1).getString("matchflag"));
        assertTrue(find("cas_bankjournal", "sourcebillid", 2L).isEmpty());
    }

    @Test
    public void manualCancelBookTakesBackOnlyJournalsThatMayGo() {
        // linkSql(1, 901, 2, 902, 3, 903) produces two table-define rows and three tracker rows,
        // pairing bill i with journal 900+i. Bill 4 has no journal, but its matchflag is 1.
        load("{'cas_paybill':[" + bill(1, "D", "") + "," + bill(2, "D", "") + "," + bill(3, "D", "") + ","
                + bill(4, "D", "'matchflag':'1'") + "]," + JOURNALS + "}", linkSql(1, 901, 2, 902, 3, 903));
        OperationResult result = run("manualcancelbook", "cas_paybill", option("cdm_promissory_book", "true"), 1L, 2L, 3L, 4L);
        assertEquals(Collections.singletonList(1L), result.getSuccessPkIds());
        String messages = text(result);
        assertTrue(messages.contains("FK-2：日记账已与银行对账单勾对"));
        assertTrue(messages.contains("FK-3：日记账所在期间已结账"));
        assertTrue(messages.contains("“FK-4”单据已进行交易明细匹配或匹配异常"));
        assertNull(stored("cas_bankjournal", 901));
        assertTrue(CasBotpHelper.getDestBillBySrcBill("cas_paybill", 1L, "cas_bankjournal").isEmpty());
        assertNotNull(stored("cas_bankjournal", 902));
        assertNotNull(stored("cas_bankjournal", 903));
        // Only journal 901 is deleted and unlinked. Bill 1's matchflag then becomes 3.
        assertEquals("3", stored("cas_paybill", 1).getString("matchflag"));
    }

    /**
     * The bill's currency 2 differs from the default base currency 1. The bill is submitted to the
     * bank and still unmatched (matchflag 0).
     */
    private static final String DIFF_CUR_BILL = "'isdiffcur':true,'iscommitbe':true,'matchflag':'0','currency':{'id':2}";

    @Test
    public void matchDetailAmountUpdatesBillBooksItAndMatchesTheDetail() {
        load("{'cas_paybill':[" + bill(1, "D", DIFF_CUR_BILL) + "],"
                + "'bei_transdetail_cas':[{'id':801,'billno':'D-1','receredtype':'0','debitamount':790,'bizdate':'2026-12-12'}]}");
        // The options give the detail to match, the real paid amount, the agreed rate, the fee and
        // the pay time.
        OperationResult result = run("matchdetailamt", "cas_paybill", option("detailId", "801", "realpayamt", "790",
                "agreedrate", "6.9", "fee", "5", "paydate", "2026-12-12 10:00:00"), 1L);
        assertTrue(text(result), result.isSuccess());
        DynamicObject bill = stored("cas_paybill", 1);
        // totalpayamt takes realpayamt, 790, instead of the bill's 800, and the fee of 5 is stored
        // on the bill.
        assertAmount(790, bill.getBigDecimal("totalpayamt"));
        assertAmount(5, bill.getBigDecimal("fee"));
        assertEquals(1, find("cas_bankjournal", "sourcebillid", 1L).size());
        DynamicObject detail = stored("bei_transdetail_cas", 801);
        assertEquals("handmatch", detail.getString("receredway"));
        assertEquals(1L, detail.getDynamicObjectCollection("recedbillentry").get(0).getLong("e_recedbillid"));
        // the bill's match lock is given back; matched, neither the bill nor the detail matches again
        assertEquals("0", one("select fispreflag from T_CAS_PaymentBill_e where fid = 1"));
        // Once matched, both the detail and the bill are flagged 1, so the same match run a second
        // time fails.
        assertEquals("1|1", detail.getString("receredtype") + "|" + stored("cas_paybill", 1).getString("matchflag"));
        assertFalse(run("matchdetailamt", "cas_paybill", option("detailId", "801", "realpayamt", "790",
                "agreedrate", "6.9", "fee", "5", "paydate", "2026-12-12 10:00:00"), 1L).isSuccess());
    }

    @Test
    public void matchDetailAmountCheckIsRefusedForConfirmedDetailOrSameCurrencyBill() {
        load("{'cas_paybill':[" + bill(1, "D", DIFF_CUR_BILL) + "," + bill(2, "D", "'iscommitbe':true,'matchflag':'0'") + "],"
                + "'bei_transdetail_cas':[{'id':801,'billno':'D-1','receredtype':'1'},{'id':802,'billno':'D-2','receredtype':'0'}]}");
        // Detail 801 is already confirmed, so it is refused. Bill 2 lacks isdiffcur, so it is
        // refused as not a different-currency bill. Bill 1 with detail 802 passes the check.
        assertTrue(text(run("matchdetailamtvalid", "cas_paybill", option("detailId", "801"), 1L)).contains("所选交易明细已确认"));
        assertTrue(text(run("matchdetailamtvalid", "cas_paybill", option("detailId", "802"), 2L)).contains("异币别付款单"));
        assertTrue(run("matchdetailamtvalid", "cas_paybill", option("detailId", "802"), 1L).isSuccess());
    }
}
