/*
 * Runs the balance operation on check records from a JSON fixture to generate bank balance
 * adjustment tables. It also runs unaudit, delete and unsubmit on stored tables. The tests read
 * back the tables of account 300 through made and check periods, adjusted amounts, statuses and
 * the joined message text.
 */
package kd.fi.cas.reconcile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.fi.cas.JobTestSupport;
import kd.fi.cas.util.DateUtils;

/** Bank balance adjustment tables: generation, its checks, and the checks of reversing them. */
public class BalanceAdjustTest extends JobTestSupport {

    @Before
    public void setUp() {
        loadResource("/reconcile/balance.json");
    }

    private static List<DynamicObject> made() {
        // This returns all tables of account 300, including fixture tables such as 91, which the
        // tests below filter out or expect to be replaced.
        return find("cas_balanceadjust", "bankaccount", 300L);
    }

    @Test
    public void balanceFindsThePeriodOfAnEndDateWithTime() {
        // The edited end date carries a time of day, and the table's period must still resolve to
        // 202402.
        OperationResult result = run("balance", "cas_checkresult", null, edited("cas_checkresult", 1L, "{\"enddate\": \"2024-02-29 10:00:00\"}"));
        assertTrue(text(result), result.isSuccess());
        // Table 91 comes from the fixture, so it is skipped to reach the new table.
        assertEquals(202402L, made().stream().filter(table -> table.getLong("id") != 91L).findFirst().get().getLong("period"));
    }

    @Test
    public void balanceGeneratesAdjustedTableInPlaceOfDraft() {
        OperationResult result = run("balance", "cas_checkresult", null, 1L);
        assertTrue(text(result), result.isSuccess());
        List<DynamicObject> made = made();
        assertEquals(1, made.size());
        DynamicObject table = made.get(0);
        // Draft table 91 is deleted, and the new table takes its place.
        assertNull(Store.get("cas_balanceadjust", 91L));
        assertEquals(List.of(table.getPkValue()), result.getSuccessPkIds());
        assertEquals("A", table.getString("billstatus"));
        assertEquals(202403L, table.getLong("period"));
        // journal 1030 + unreached bank receipt 100; bank 1100 + unreached journal receipt 30
        assertEquals(1130, table.getBigDecimal("adjustjournalamt").intValue());
        assertEquals(1130, table.getBigDecimal("adjuststatementamt").intValue());
        // Both adjusted sides reach 1130, so the table counts as balanced.
        assertTrue(table.getBoolean("isbalance"));
        // There is one row for each unreached item in the sum above.
        assertEquals(2, table.getDynamicObjectCollection("entryentity").size());
        // lines checked only after the end date were unreached on it; the draft made above is replaced
        Store.save(Store.fromJson(Store.type("cas_checkedresult"), JSON.parseObject("{\"accountbank\": 300, \"currency\": 1,"
                + " \"checkdate\": \"2024-04-02\", \"entry\": [{\"bizobject\": \"cas_bankstatement\", \"bizobjectid\": 60},"
                + " {\"bizobject\": \"cas_bankjournal\", \"bizobjectid\": 70}]}")));
        assertTrue(run("balance", "cas_checkresult", null, 1L).isSuccess());
        table = made().get(0);
        // The rerun replaces the draft made above instead of adding a second table.
        assertEquals(1, made().size());
        // Both sides rise by the same 1000, from 1130 to 2130, so the pair checked after the end
        // date counts as unreached on both sides.
        assertEquals(2130, table.getBigDecimal("adjustjournalamt").intValue());
        assertEquals(2130, table.getBigDecimal("adjuststatementamt").intValue());
    }

    @Test
    public void balanceOnFinishingInitTakesOpeningBalanceAndEnteredBankAmount() {
        // The option asks for status C as part of finishing init.
        OperationResult result = run("balance", "cas_checkresult", option("billstatus", "C", "finishinit", "true"), 1L);
        assertTrue(text(result), result.isSuccess());
        DynamicObject table = made().get(0);
        assertEquals("C", table.getString("billstatus"));
        // The table made on finishing init has period 0.
        assertEquals(0L, table.getLong("period"));
        assertEquals(1530, table.getBigDecimal("journalbalamt").intValue());
        assertEquals(1150, table.getBigDecimal("statmntbalamt").intValue());
        // 1150 - 1530 = -380, so the difference is the statement balance minus the journal
        // balance.
        assertEquals(-380, table.getBigDecimal("diffamt").intValue());
    }

    @Test
    public void balanceChecksClosedAccountsAndExistingTables() {
        // orgBeginDate maps org 100 to its begin date in epoch milliseconds.
        OperateOption option = option("endDate", "2024-03-31 00:00:00", "orgBeginDate",
                "{\"100\": " + DateUtils.stringToDate("2024-03-01", "yyyy-MM-dd").getTime() + "}");
        OperationResult result = run("balance", "cas_checkresult", option, 2L, 3L);
        assertFalse(result.isSuccess());
        assertEquals("当日余额调节表已存在非暂存数据，无法再次生成。|AC301（CNY）：该账户已销户，不可生成销户日期所在期间之后的余额调节表。"
                + "|当日余额调节表已存在非暂存数据，无法再次生成。", text(result));
        // After the run, the option's cStatus variable reads "3,". The same option, cStatus
        // included, is passed to the runs below.
        assertEquals("3,", option.getVariableValue("cStatus"));
        result = run("balance", "cas_checkresult", option, 1L);
        assertTrue(result.isSuccess());
        // Record 1 succeeds but returns a prompt asking whether to overwrite the table generated
        // earlier.
        assertEquals("|AC300(CNY)：本次操作会覆盖2024-03-15生成的余额调节表，是否继续？", text(result));
        // Init 1 is made unfinished and left without a start period, which produces both init
        // messages for record 3.
        Store.save(edited("cas_cashmgtinit", 1L, "{\"isfinishinit\": false, \"startperiod\": null}"));
        assertEquals("|组织“Org A”未进行出纳初始化。|组织未进行出纳初始化或未设置启用期间。",
                text(run("balance", "cas_checkresult", option, 3L)));
    }

    @Test
    public void reversingTablesNeedsOpenPeriodAndNoLaterTable() {
        OperationResult result = run("unaudit", "cas_balanceadjust", null, 93L, 94L, 91L);
        // Only table 91 is reversed. The three messages below come from the failures of 93 and 94.
        assertEquals(List.of(91L), result.getSuccessPkIds());
        assertEquals("|Org A组织2024-02已结账，不允许逆向操作，请先反结账。"
                + "|反审批失败。2024-02-20之后存在余额调节表，当前操作可能会影响余额调节表数据，请将2024-02-20之后的余额调节表删除后再进行操作。"
                + "|反审批失败。2024-03-05之后存在余额调节表，当前操作可能会影响余额调节表数据，请将2024-03-05之后的余额调节表删除后再进行操作。",
                text(result));
        // Table 94 keeps status C because its reversal failed.
        assertEquals("C", Store.get("cas_balanceadjust", 94L).getString("billstatus"));
        // Delete and unsubmit apply the same later-table check as unaudit, with only the leading
        // word changed.
        assertTrue(text(run("delete", "cas_balanceadjust", null, 94L)).startsWith("|删除失败。2024-03-05之后"));
        assertTrue(text(run("unsubmit", "cas_balanceadjust", null, 94L)).startsWith("|撤销失败。2024-03-05之后"));
    }
}
