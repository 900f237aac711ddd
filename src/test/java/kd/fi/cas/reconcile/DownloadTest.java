/*
 * Checks the download operations that turn transaction details into bank statements and into bank
 * journal lines. Each test loads the download fixture, then runs the operation on download bill 1,
 * either as stored or with some fields overridden through edited. It then reads back what was made
 * for detail 501 and checks amounts, the validity flag, the counts left in the store and the
 * messages that explain skipped or failed details.
 */
package kd.fi.cas.reconcile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.fi.cas.JobTestSupport;

/** Bank statement and bank journal downloads from the transaction details. */
public class DownloadTest extends JobTestSupport {

    @Before
    public void setUp() {
        // The detail ids and the counts expected below come from this fixture.
        loadResource("/reconcile/download.json");
    }

    /**
     * Stored objects of the given entity whose sourcebillid is detail 501, the one detail each
     * successful download here is expected to turn into a new object.
     */
    private static List<DynamicObject> made(String entity) {
        return find(entity, "sourcebillid", 501L);
    }

    @Test
    public void statementDownloadMakesStatementsOfNewDetails() {
        // Bill 1 as stored; the message argument of the next assertion shows the result's text if
        // the run fails.
        OperationResult result = run("download", "cas_bankstatementdownload", null, 1L);
        assertTrue(text(result), result.isSuccess());
        List<DynamicObject> made = made("cas_bankstatement");
        assertEquals(1, made.size());
        // The stored statement's key must be the first success id, which ties the result to the
        // object found by source.
        assertEquals(made.get(0).getPkValue(), result.getSuccessPkIds().get(0));
        assertAmount(100, made.get(0).getBigDecimal("creditamount"));
        // isvalid is compared as the text "1", not as a boolean.
        assertEquals("1", made.get(0).getString("isvalid"));
        // details 501 and 502 were in the range, 502 was a statement already
        assertEquals("1", result.getCustomData().get("failCount"));
    }

    @Test
    public void statementDownloadTellsWhyNothingCame() {
        // Replaces the org list of bill 1 with org 200, "Org B", alone. The whole expected text is
        // one message, after a leading "|" separator, that says the download failed because Org B
        // has not finished cashier initialisation.
        OperationResult result = run("download", "cas_bankstatementdownload", null,
                edited("cas_bankstatementdownload", 1L, "{\"org\": [{\"pkid\": 2, \"fbasedataid\": {\"id\": 200, \"name\": \"Org B\"}, \"fbasedataid_id\": 200}]}"));
        assertEquals("|下载失败，所选组织Org B未启用初始化，请先完成出纳初始化。", text(result));
        // Here only the begin date moves to 2024-03-06, so the stored org list stays. The failure
        // text must hold both an Org A message, saying the details in range are already
        // statements, and the Org B initialisation message.
        result = run("download", "cas_bankstatementdownload", null,
                edited("cas_bankstatementdownload", 1L, "{\"begindate\": \"2024-03-06\"}"));
        assertFalse(result.isSuccess());
        assertTrue(text(result), text(result).contains("组织Org A日期范围内的交易明细已下载为对账单"));
        assertTrue(text(result).contains("下载失败，所选组织Org B未启用初始化"));
        // Only the statement already made from detail 502 is in the store, so neither run saved
        // one.
        assertEquals(1, Store.find("cas_bankstatement").size());
    }

    @Test
    public void journalDownloadBooksReceiptsAsDebitsInOpenPeriods() {
        // Run on bill 1 as stored; detail 501 must become exactly one journal line.
        OperationResult result = run("download", "cas_bankjournaldownload", null, 1L);
        assertTrue(text(result), result.isSuccess());
        List<DynamicObject> made = made("cas_bankjournal");
        assertEquals(1, made.size());
        // The 100 of detail 501 is booked in debitamount.
        assertAmount(100, made.get(0).getBigDecimal("debitamount"));
        // 504 lies before the current period and 502 was downloaded already
        assertEquals(2, Store.find("cas_bankjournal").size());
    }

    @Test
    public void journalDownloadTellsClosedPeriodAndRepeats() {
        // An end date of 2024-02-28 makes Org A's closed-period message the result's own message
        // rather than a per-bill error text.
        OperationResult result = run("download", "cas_bankjournaldownload", null,
                edited("cas_bankjournaldownload", 1L, "{\"enddate\": \"2024-02-28\"}"));
        assertEquals("[Org A]期间已结账。", result.getMessage());
        // From 2024-03-06 on, every detail in range is already in the journal, so the run fails
        // and says so.
        result = run("download", "cas_bankjournaldownload", null,
                edited("cas_bankjournaldownload", 1L, "{\"begindate\": \"2024-03-06\"}"));
        assertFalse(result.isSuccess());
        assertEquals("日期范围内的交易明细已在银行日记账中。", result.getMessage());
        // Only the journal line already made from detail 502 remains, so neither run saved a line.
        assertEquals(1, Store.find("cas_bankjournal").size());
    }
}
