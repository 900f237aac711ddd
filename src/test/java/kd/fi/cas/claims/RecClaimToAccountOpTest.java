/*
 * Tests the "toaccount" operation on cas_claimcenterbill notices, which are loaded from a JSON
 * resource, in four cases: whole confirm, partial confirm of chosen claims, business write-off,
 * and validator refusals. Each test runs the operation through JobTestSupport's run and then reads
 * back the stored notices, claims, receipts and core bills. Several fields are joined into one
 * pipe- or slash-separated string so that one assertion can check them together. The rows helper
 * flattens an entry collection into that same form.
 */
package kd.fi.cas.claims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.fi.cas.JobTestSupport;

/** Confirming receipt claim notices to account: whole, partial, business write-off, and its checks. */
public class RecClaimToAccountOpTest extends JobTestSupport {

    @Before
    public void setUp() {
        // JUnit's @Before loads the resource before each test, so each test reads the fixture's
        // notices, claims and receipts as its starting data.
        loadResource("/claims/toaccount.json");
    }

    @Test
    public void wholeConfirmSpreadsFeeReversesPaidAndDeletesSavedReceipts() {
        // A null option is the whole confirm: notice 1 must end in claim status 3, with
        // partconfirmflag false and nothing left unclaimed.
        assertTrue(run("toaccount", "cas_claimcenterbill", null, 1L).isSuccess());
        DynamicObject notice = stored("cas_claimcenterbill", 1L);
        assertEquals("3|false|0", notice.getString("claimstatus") + "|" + notice.getBoolean("partconfirmflag") + "|"
                + notice.getBigDecimal("unclaimamount").stripTrailingZeros().toPlainString());
        // a fee of 10 over 60 and 40: the smaller row takes its rounded share, the largest the rest
        assertEquals("[54.00/6.00/true, 36.00/4.00/true]", rows(notice, "entryentity", "e_actamt", "e_fee", "e_confirmed"));
        DynamicObject claim = stored("cas_claimbill", 21L);
        // Claim bill 21 carries the same split and ends with handlestatus 1 and claimstatus 3.
        assertEquals("1|3|[54.00/6.00, 36.00/4.00]", claim.getString("handlestatus") + "|" + claim.getString("claimstatus") + "|" + rows(claim, "entryentity", "e_actamt", "e_fee"));
        // Receipt 32, which was saved before the confirm, is deleted.
        assertNull(stored("cas_recbill", 32L));
        // the notice is pushed into a receipt of its confirmed rows
        assertEquals(1, Store.find("cas_recbill").stream().filter(r -> r.getLong("sourcebillid") == 1L
                && "[54.00/11, 36.00/12]".equals(rows(r, "entry", "e_actamt", "e_sourcebillentryid"))).count());
        // The red reversal is found by its billno, and its -90 is the negative of 54 + 36.
        DynamicObject red = Store.find("cas_recbill").stream().filter(r -> "R1-R".equals(r.getString("billno"))).findFirst().get();
        assertEquals(-90, red.getBigDecimal("actrecamt").intValue());
        // the paid receipt of a partly receivable type is settled with its red reversal
        assertEquals(1, Store.find("ar_settlerecord").size());
        // The bank transaction detail 501 ends with receredtype 0 and an empty recedbillentry.
        DynamicObject detail = stored("bei_transdetail_cas", 501L);
        assertEquals("0|0", detail.getString("receredtype") + "|" + detail.getDynamicObjectCollection("recedbillentry").size());
    }

    @Test
    public void partialConfirmConfirmsSelectedClaimsAndPushesTheirRowsOnly() {
        // claimPartConfirm "1" with selectedClaimNoList "C2" confirms only claim C2 of notice 2.
        assertTrue(run("toaccount", "cas_claimcenterbill", option("claimPartConfirm", "1", "selectedClaimNoList", "C2"), 2L).isSuccess());
        DynamicObject notice = stored("cas_claimcenterbill", 2L);
        // The notice stays in claim status 1 and is flagged part-confirmed, with 60 confirmed and
        // 90 still unconfirmed. setScale(2) makes a stored 60 and 60.0 print alike.
        assertEquals("1|true|60.00|90.00", notice.getString("claimstatus") + "|" + notice.getBoolean("partconfirmflag") + "|"
                + notice.getBigDecimal("confirmedamount").setScale(2) + "|" + notice.getBigDecimal("unconfirmamount").setScale(2));
        assertEquals("[true/1, false/0]", rows(notice, "entryentity", "e_confirmed", "e_handlestatus"));
        // Claim bill 41 becomes handled while 42 stays at 0.
        assertEquals("1|0", stored("cas_claimbill", 41L).getString("handlestatus") + "|" + stored("cas_claimbill", 42L).getString("handlestatus"));
        // Receipt 51 is deleted, while receipt 52 is left in bill status D.
        assertNull(stored("cas_recbill", 51L));
        assertEquals("D", stored("cas_recbill", 52L).getString("billstatus"));
        // Ids above 52 pick out the receipts this run created from notice 2, and exactly one is
        // expected.
        List<DynamicObject> pushed = Store.find("cas_recbill").stream().filter(r -> r.getLong("sourcebillid") == 2L && r.getLong("id") > 52L)
                .collect(Collectors.toList());
        assertEquals(1, pushed.size());
        // Its only row is claim C2 with source entry 21, so no row of an unselected claim is
        // pushed.
        assertEquals("[C2/21]", rows(pushed.get(0), "entry", "e_claimbill", "e_sourcebillentryid"));
    }

    @Test
    public void businessWriteOffWritesTheNoticeBackToItsCoreBillWithinItsOpenAmount() {
        // With no option, notice 3 is confirmed through the business write-off: core bill 901 gets
        // recamount 100 and no receipt is pushed from the notice.
        assertTrue(run("toaccount", "cas_claimcenterbill", null, 3L).isSuccess());
        assertEquals("3", stored("cas_claimcenterbill", 3L).getString("claimstatus"));
        assertEquals(100, stored("ar_finarbill", 901L).getBigDecimal("recamount").intValue());
        assertTrue(Store.find("cas_recbill").stream().noneMatch(r -> r.getLong("sourcebillid") == 3L));
        // a notice that takes more than the core bill still has open is refused before anything changes
        DynamicObject core = stored("ar_finarbill", 901L);
        // With recamount 0 against amount 60, the core bill has 60 open, which is less than the
        // notice takes.
        core.set("recamount", 0);
        core.set("amount", 60);
        Store.save(core);
        DynamicObject notice = stored("cas_claimcenterbill", 3L);
        // Setting the notice back to status 2 lets it pass the status check, so the amount check
        // is reached.
        notice.set("claimstatus", "2");
        Store.save(notice);
        OperationResult result = run("toaccount", "cas_claimcenterbill", null, 3L);
        // The excess 40 is the notice's amount beyond the 60 still open, which matches the 100 the
        // first run wrote back.
        assertEquals("认领通知单N3的金额比其核心单据的未结算金额多40。", result.getMessage());
        // The status is still 2, so the refusal left the notice unsaved.
        assertEquals("2", stored("cas_claimcenterbill", 3L).getString("claimstatus"));
    }

    @Test
    public void validatorRefusesUnclaimedNoticesAndUnfinishedClaims() {
        // Notices 4 and 5 are run together, and messages(result, id) groups the messages by pk.
        // Notice 5 gets two messages, so validation goes on past its first failing check.
        OperationResult result = run("toaccount", "cas_claimcenterbill", null, 4L, 5L);
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("认领通知单N4只有处于部分认领、已认领、变更中或申诉中状态时才能确认入账。"), messages(result, 4L));
        assertEquals(Arrays.asList("认领通知单N5未全部认领，且其组织不允许部分确认。",
                "认领通知单N5存在未审核的认领单。"), messages(result, 5L));
        // The refused notice 5 keeps claim status 1.
        assertEquals("1", stored("cas_claimcenterbill", 5L).getString("claimstatus"));
    }

    /**
     * Flattens an entry into List.toString's bracketed, comma-separated form, with each row's
     * fields joined by "/". A BigDecimal is set to scale 2, so 54 reads 54.00; setScale(2) throws
     * ArithmeticException on a value with more than two decimals. Any other value goes through
     * String.valueOf, so null reads "null".
     */
    private static String rows(DynamicObject bill, String entry, String... fields) {
        return bill.getDynamicObjectCollection(entry).stream().map(r -> Arrays.stream(fields)
                .map(f -> r.get(f) instanceof BigDecimal ? r.getBigDecimal(f).setScale(2).toString() : String.valueOf(r.get(f)))
                .collect(Collectors.joining("/"))).collect(Collectors.toList()).toString();
    }
}
