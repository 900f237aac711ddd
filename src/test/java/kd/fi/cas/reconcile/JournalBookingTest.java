/*
 * Checks voucher booking into the bank journal through cas_voucherbook bills, the cancelling of
 * such bookings, and how saving a bank journal sets its isvalid flag. Each test loads the voucher
 * fixture first. Book and cancel runs are judged by their success ids, their joined error texts,
 * the journal lines whose sourcebillid is the voucher id, and whether the book bill is gone from
 * the store afterwards.
 */
package kd.fi.cas.reconcile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.fi.cas.JobTestSupport;

/** Voucher booking into the bank journal, its cancelling, and the journal's validity on save. */
public class JournalBookingTest extends JobTestSupport {

    @Before
    public void setUp() {
        loadResource("/reconcile/voucher.json");
    }

    private static List<DynamicObject> journalsOf(long voucherId) {
        return find("cas_bankjournal", "sourcebillid", voucherId);
    }

    @Test
    public void bookMakesJournalLinesOfBankEntries() {
        // Of book bills 1, 2 and 3 only bill 1 succeeds. Of the other two, one is not of the
        // booking business type and one names a voucher that doesn't exist.
        OperationResult result = run("book", "cas_voucherbook", null, 1L, 2L, 3L);
        assertFalse(result.isSuccess());
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertEquals("|请选择登账业务类型的数据。|凭证不存在。", text(result));
        List<DynamicObject> lines = journalsOf(900L);
        assertEquals(1, lines.size());
        // intValue() drops the fraction, so this checks that the whole part of the debit is 120.
        assertEquals(0, lines.get(0).getBigDecimal("debitamount").intValue() - 120);
        assertEquals(300L, lines.get(0).getLong("accountbank"));
        // The journal line records the bank account 300 and the source code "4".
        assertEquals("4", lines.get(0).getString("source"));
        // A book bill that succeeds is removed from the store.
        assertNull(Store.get("cas_voucherbook", 1L));
        // booking again is refused: the voucher is booked already
        assertEquals("|凭证已登银行日记账。", text(run("book", "cas_voucherbook", null,
                edited("cas_voucherbook", 2L, "{\"sourcebillid\": 900}"))));
    }

    @Test
    public void cancelBookTakesBackOnlyFreeBookings() {
        // While book bill 4 is still stored, cancelling bill 3 fails with a booking-error message,
        // and voucher 902 keeps its journal line.
        assertTrue(run("cancelbook", "cas_voucherbook", null, 3L).getAllErrorOrValidateInfo().get(0).getMessage().contains("登账异常"));
        assertEquals(1, journalsOf(902L).size());
        // Of bills 5 and 1, one is not of the cancel-booking type and one names a voucher whose
        // journal line is already ticked off.
        OperationResult result = run("cancelbook", "cas_voucherbook", null, 5L, 1L);
        assertEquals("|请选择业务类型为“取消登账”的数据。|凭证的银行日记账已勾对。", text(result));
        // With bill 4 deleted, the same cancel of bill 3 succeeds, removes voucher 902's journal
        // line and removes bill 3 itself.
        Store.delete("cas_voucherbook", 4L);
        assertTrue(run("cancelbook", "cas_voucherbook", null, 3L).isSuccess());
        assertEquals(0, journalsOf(902L).size());
        assertNull(Store.get("cas_voucherbook", 3L));
    }

    @Test
    public void bankJournalSaveSetsValidityByOpenOrgEnablePeriod() {
        // A copy of journal 14 that differs only in its book date, 2024-02-10, and is saved as the
        // new id 15 in the same run.
        DynamicObject later = edited("cas_bankjournal", 14L, "{\"bookdate\": \"2024-02-10\"}");
        later.set("id", 15L);
        assertTrue(run("save", "cas_bankjournal", null, Store.get("cas_bankjournal", 14L), later).isSuccess());
        // Since only the book date differs, it alone decides the flag: journal 14 keeps its own
        // date and gets "0", while the copy dated 2024-02-10 gets "1".
        assertEquals("0", Store.get("cas_bankjournal", 14L).getString("isvalid"));
        assertEquals("1", Store.get("cas_bankjournal", 15L).getString("isvalid"));
    }
}
