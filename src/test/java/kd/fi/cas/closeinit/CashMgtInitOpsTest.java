/*
 * Tests two opening-setup operations for cash management. antiinit on cas_cashmgtinit reverses an
 * org's finished init and deletes that org's balances, checkouts, adjustments and reconciliation
 * enablements. It refuses an org that never finished init or that has already finished
 * reconciliation init. confirm on cas_cashmgtinitset writes the chosen start period into
 * T_CAS_CashMgtInit through SQL. It removes or zeroes opening data only for orgs whose start
 * period actually changed, and SQL queries check the tables afterwards.
 */
package kd.fi.cas.closeinit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.fi.cas.JobTestSupport;

public class CashMgtInitOpsTest extends JobTestSupport {

    @Test
    public void antiInitClearsTheInitAndDeletesTheOrgsBalancesAndCloses() {
        loadStore("""
            {"cas_cashmgtinit": [
               {"id": 1, "org": {"id": 100, "name": "Org A"}, "isfinishinit": true, "startperiod": {"id": 1}, "currentperiod": {"id": 2}},
               {"id": 2, "org": {"id": 200, "name": "Org B"}, "isfinishinit": false},
               {"id": 3, "org": {"id": 300, "name": "Org C"}, "isfinishinit": true, "currentperiod": {"id": 2}}],
             "cas_rec_init": [{"id": 7, "org": {"id": 300}, "isfinishinit": "1"}],
             "cas_journalbalance": [{"id": 11, "org": {"id": 100}}, {"id": 12, "org": {"id": 300}}],
             "cas_finalcheckout": [{"id": 21, "org": {"id": 100}}],
             "cas_balanceadjust": [{"id": 31, "org": {"id": 100}}],
             "cas_rec_edc": [{"id": 41, "org": {"id": 100}}]}""");
        // Org A is finished and is reversed. Org B never finished, and Org C's cas_rec_init has
        // isfinishinit "1", so only pk 1 succeeds.
        OperationResult result = run("antiinit", "cas_cashmgtinit", null, 1L, 2L, 3L);
        assertEquals(Collections.singletonList(1L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("组织“Org B”未结束初始化，无需反初始化。", "组织“Org C”已结束对账初始化，请先反初始化对账。"),
                messages(result));
        // Init 1 loses its finished flag and current period. Each of org 100's records in the four
        // dependent entities is deleted.
        DynamicObject init = Store.get("cas_cashmgtinit", 1L);
        assertFalse(init.getBoolean("isfinishinit"));
        assertNull(init.getDynamicObject("currentperiod"));
        assertNull(Store.get("cas_journalbalance", 11L));
        assertNull(Store.get("cas_finalcheckout", 21L));
        assertNull(Store.get("cas_balanceadjust", 31L));
        assertNull(Store.get("cas_rec_edc", 41L));
        // Balance 12 belongs to org 300, whose init was refused, so it survives.
        assertNotNull(Store.get("cas_journalbalance", 12L));
    }

    @Test
    public void confirmSetsTheNewStartAndClearsOpeningDataOnlyWhenItChanged() {
        loadStore("""
            {"cas_cashmgtinit": [{"id": 1, "org": {"id": 100}, "startperiod": {"id": 10}},
                                 {"id": 2, "org": {"id": 200}, "startperiod": {"id": 11}}]}""");
        // Init 1 starts at period 10 and init 2 already at 11. The setting moves both to 11, so
        // only org 100's data should be cleared.
        sql("insert into T_CAS_CashMgtInit (fid, fstartperiodid) values (1, 10), (2, 11)",
            "insert into T_CAS_CashMgtInitBank (fid, fjournaldebit, fjournalbalance) values (1, 5, 9), (2, 5, 9)",
            "insert into T_CAS_BankJournal (fid, forgid, fperiodid) values (1, 100, 0), (2, 100, 3), (3, 200, 0)",
            "insert into T_CAS_BankStatement (fid, forgid, fperiodid) values (1, 100, 0)");
        // The setting's org field is a multi-select of orgs 100 and 200, each row holding the base
        // data and its id.
        DynamicObject setting = bill("cas_cashmgtinitset", """
            {"id": 5, "org": [{"pkid": 1, "fbasedataid": {"id": 100}, "fbasedataid_id": 100},
                              {"pkid": 2, "fbasedataid": {"id": 200}, "fbasedataid_id": 200}],
             "periodtype": {"id": 7}, "startperiod": {"id": 11}, "standardcurrency": {"id": 1}, "exratetable": {"id": 2}}""");
        // The setting's own pk, 5, is what reports success.
        assertEquals(Collections.singletonList(5L), run("confirm", "cas_cashmgtinitset", null, setting).getSuccessPkIds());
        assertEquals("11,11", one("select group_concat(fstartperiodid order by fid) from T_CAS_CashMgtInit"));
        // Journal 1 is org 100's period-0 row and is deleted. Journal 2 has period 3, and journal
        // 3 belongs to org 200, whose start did not change.
        assertEquals("2,3", one("select group_concat(fid order by fid) from T_CAS_BankJournal"));
        // The only statement was org 100's period-0 row, so none remain.
        assertEquals("0", one("select count(*) from T_CAS_BankStatement"));
        // Bank row 1 of init 1 has its journal balance cleared from 9 to 0, while init 2's row
        // keeps 9.
        assertAmount(0, new BigDecimal(one("select fjournalbalance from T_CAS_CashMgtInitBank where fid = 1")));
        assertAmount(9, new BigDecimal(one("select fjournalbalance from T_CAS_CashMgtInitBank where fid = 2")));
    }
}
