/*
 * Runs automatch on check records from a JSON fixture. It checks the result messages, the byauto
 * result bills the run creates, and which statement and journal rows are flagged as checked.
 * checked reads the flags directly from the tables with SQL, so it sees what the operation wrote
 * to the database.
 */
package kd.fi.cas.reconcile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.fi.cas.JobTestSupport;

/** Automatic bank reconciliation of statement lines with journal lines. */
public class AutoMatchTest extends JobTestSupport {

    @Before
    public void setUp() {
        loadResource("/reconcile/automatch.json");
    }

    private static String checked(String table) {
        // Collects the flagged fids in ascending order, separated by spaces. With no flagged rows
        // it returns an empty string. The try-with-resources block closes the DataSet.
        StringBuilder ids = new StringBuilder();
        try (DataSet ds = DB.queryDataSet("t", DBRoute.of("cas"), "select fid from " + table + " where fischeck = '1' order by fid")) {
            ds.forEach(row -> ids.append(row.getLong("fid")).append(' '));
        }
        return ids.toString().trim();
    }

    private static List<DynamicObject> results() {
        return find("cas_checkedresult", "checktype", "byauto");
    }

    @Test
    public void autoMatchChecksPairsOfTheRule() {
        // Both records run over March 2024.
        OperationResult result = run("automatch", "cas_checkresult", option("bizdate", "2024-03-01 00:00:00", "bizdateend", "2024-03-31 00:00:00"), 1L, 2L);
        assertTrue(text(result), result.isSuccess());
        // The only message is about an org whose cashier init is unfinished, yet the run still
        // counts as a success.
        assertEquals("|组织未结束出纳初始化，不能对账。", text(result));
        List<DynamicObject> made = results();
        assertEquals(1, made.size());
        assertEquals(List.of(made.get(0).getPkValue()), result.getSuccessPkIds());
        assertEquals("Same amount and day", made.get(0).getString("matchrulename"));
        // The two entry rows correspond to the two lines flagged below.
        assertEquals(2, made.get(0).getDynamicObjectCollection("entry").size());
        // 62 and 72 have the amount but not the day
        assertEquals("61", checked("t_cas_bankstatement"));
        assertEquals("71", checked("t_cas_bankjournal"));
    }

    @Test
    public void autoMatchPairsALineOnceForTwoRecordsOfOneAccount() {
        // Record 3 is added for the same org, currency and account 300, so two records share one
        // account.
        Store.save(Store.fromJson(Store.type("cas_checkresult"), JSON.parseObject(
                "{\"id\": 3, \"org\": {\"id\": 100}, \"currency\": {\"id\": 1}, \"accountbank\": {\"id\": 300}}")));
        OperationResult result = run("automatch", "cas_checkresult", option("bizdate", "2024-03-01 00:00:00", "bizdateend", "2024-03-31 00:00:00"), 1L, 3L);
        assertTrue(text(result), result.isSuccess());
        // Running both records still yields one result, so the lines are not paired a second time.
        assertEquals(1, results().size());
    }

    @Test
    public void autoMatchKeepsPairsBeforeAnIssuedAdjustTable() {
        // An adjust table in status C for account 300 in period 202403 lies within the matching
        // range.
        Store.save(Store.fromJson(Store.type("cas_balanceadjust"), JSON.parseObject("{\"id\": 95, \"billstatus\": \"C\","
                + " \"org\": {\"id\": 100}, \"bankaccount\": {\"id\": 300}, \"currency\": {\"id\": 1}, \"period\": {\"id\": 202403},"
                + " \"bizdate\": \"2024-03-05\"}")));
        OperationResult result = run("automatch", "cas_checkresult", null, 1L);
        assertFalse(result.isSuccess());
        assertEquals("|无自动对账结果。存在非暂存状态的余额调节表，无法勾对。", text(result));
        assertEquals(0, results().size());
        // Not even one statement line is flagged.
        assertEquals("", checked("t_cas_bankstatement"));
    }
}
