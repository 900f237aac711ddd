/*
 * Tests anticheckout on cas_finalcheckout. In the first test, reversing Org A's latest checkout
 * deletes that checkout and its period's balances, moves the org's current period back, and
 * reopens the earlier checkout. It also takes journal 401's amounts back out of the period-2
 * balance, unaudits that period's adjustment, and writes two business logs. The second test runs
 * four refusal rules on three checkouts and expects all of them kept. PERIODS is the shared period
 * and org fixture, and other tests reuse it.
 */
package kd.fi.cas.closeinit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.fi.cas.JobTestSupport;

public class FinalCheckOutTest extends JobTestSupport {

    /**
     * PERIODS defines three monthly periods of 2024 and org 100. It ends with a comma, so a caller
     * opens with "{" and appends further keys.
     */
    static final String PERIODS = """
        "bd_period": [
          {"id": 1, "name": "2024-01", "number": "202401", "periodtype": {"id": 1}, "begindate": "2024-01-01", "enddate": "2024-01-31"},
          {"id": 2, "name": "2024-02", "number": "202402", "periodtype": {"id": 1}, "begindate": "2024-02-01", "enddate": "2024-02-29"},
          {"id": 3, "name": "2024-03", "number": "202403", "periodtype": {"id": 1}, "begindate": "2024-03-01", "enddate": "2024-03-31"}],
        "bos_org": [{"id": 100, "name": "Org A", "number": "O1"}],
        """;

    @Test
    public void antiCheckOutMovesTheOrgBackAPeriod() {
        loadStore("{" + PERIODS + """
             "cas_cashmgtinit": [{"id": 50, "org": {"id": 100}, "isfinishinit": true, "startperiod": {"id": 1}, "currentperiod": {"id": 3}}],
             "cas_finalcheckout": [
               {"id": 201, "org": {"id": 100, "name": "Org A", "number": "O1"}, "period": {"id": 2, "name": "2024-02"}, "checkoutstatus": 3},
               {"id": 202, "org": {"id": 100, "name": "Org A", "number": "O1"}, "period": {"id": 3, "name": "2024-03"}, "checkoutstatus": 1}],
             "cas_journalbalance": [
               {"id": 301, "type": "2", "org": {"id": 100}, "period": {"id": 2}, "accountbank": {"id": 900}, "currency": {"id": 1},
                "monthstart": 1000, "monthdebit": 500, "monthcredit": 300, "monthbalance": 1200,
                "yearstart": 1000, "yeardebit": 500, "yearcredit": 300, "yearbalance": 1200, "isbalanced": 1},
               {"id": 302, "type": "2", "org": {"id": 100}, "period": {"id": 3}, "accountbank": {"id": 900}, "currency": {"id": 1}}],
             "cas_bankjournal": [{"id": 401, "org": {"id": 100}, "period": {"id": 2}, "accountbank": {"id": 900}, "currency": {"id": 1},
                                  "debitamount": 200, "creditamount": 100}],
             "cas_rec_edc": [{"id": 5, "org": {"id": 100}, "recperiod": {"id": 1}}],
             "cas_balanceadjust": [{"id": 501, "org": {"id": 100}, "bizdate": "2024-02-29", "billstatus": "C", "billno": "BA-1",
                                    "auditor": {"id": 9}, "period": {"id": 2}}]}""");
        // Checkout 202 is for period 3 with status 1, and its org's current period is 3.
        OperationResult result = run("anticheckout", "cas_finalcheckout", null, 202L);
        assertEquals(Collections.singletonList(202L), result.getSuccessPkIds());
        assertNull(Store.get("cas_finalcheckout", 202L));
        assertNull(Store.get("cas_journalbalance", 302L));
        // Org 100's current period goes back from 3 to 2, and checkout 201 drops from status 3 to
        // 1.
        assertEquals(2L, Store.get("cas_cashmgtinit", 50L).getLong("currentperiod"));
        assertEquals(1, Store.get("cas_finalcheckout", 201L).getInt("checkoutstatus"));
        DynamicObject balance = Store.get("cas_journalbalance", 301L);
        // Each figure falls by journal 401's debit 200 and credit 100: 500 − 200 = 300, 300 − 100
        // = 200, and 1200 − (200 − 100) = 1100 for the month and year balances. isbalanced is
        // cleared to 0.
        assertEquals(Arrays.asList(300L, 200L, 1100L, 1100L, 0L), Arrays.asList(balance.getLong("monthdebit"),
                balance.getLong("monthcredit"), balance.getLong("monthbalance"), balance.getLong("yearbalance"), balance.getLong("isbalanced")));
        DynamicObject adjust = Store.get("cas_balanceadjust", 501L);
        // Adjustment 501, audited in period 2, is returned to status A without an auditor.
        assertEquals("A", adjust.getString("billstatus"));
        assertNull(adjust.get("auditor"));
        List<String> logs = Store.find("bos_log_business").stream().map(l -> l.getString("opdescription")).collect(Collectors.toList());
        // One log records the reversed checkout by org number, name and period. The other records
        // the adjustment's undo and unaudit.
        assertEquals(Arrays.asList("O1Org A2024-03反结账成功", "反结账自动触发，编号BA-1，撤销成功/反审核成功。"), logs);
    }

    @Test
    public void antiCheckOutRefusesRunningOldFirstAndArchivedPeriods() {
        loadStore("{" + PERIODS + """
             "cas_cashmgtinit": [{"id": 51, "org": {"id": 200}, "isfinishinit": true, "startperiod": {"id": 2}, "currentperiod": {"id": 2}}],
             "cas_finalcheckout": [
               {"id": 601, "org": {"id": 100, "name": "Org A", "number": "O1"}, "period": {"id": 3}, "checkoutstatus": 2},
               {"id": 602, "org": {"id": 200, "name": "Org B", "number": "O2"}, "period": {"id": 2}, "checkoutstatus": 1},
               {"id": 603, "org": {"id": 300, "name": "Org C", "number": "O3"}, "period": {"id": 1, "name": "2024-01"}, "checkoutstatus": 3}],
             "cas_balanceadjust": [{"id": 700, "org": {"id": 200}, "bizdate": "2024-02-10", "period": {"id": 2}}],
             "aef_acelre": [{"id": 800, "org": {"number": "O2"}, "filingperiod": {"number": "202401"},
                             "billtype": {"number": "cas_bankjournalformrpt"}, "type": "1"}]}""");
        // Checkout 601 has status 2, meaning it is still running. For 602, org 200's current
        // period equals its start, an adjustment dated 2024-02-10 lies after 2024-01-31, and the
        // archive record for O2 in 202401 covers the bank journal. 603's period 1 is not a current
        // period.
        OperationResult result = run("anticheckout", "cas_finalcheckout", null, 601L, 602L, 603L);
        assertEquals(0, result.getSuccessPkIds().size());
        // Checkout 602 draws three messages, so its checks go on after the first failure, and its
        // archive message comes last.
        assertEquals(Arrays.asList("Org A正在结账，请等待结账完成后再操作。", "Org B当前期间和启用期间一致，不能反结账。",
                "Org B反结账失败，系统中已存在2024-01-31之后的余额调节表，如需继续，请将2024-01-31之后的余额调节表删除后再进行操作。",
                "Org C2024-01不是当前期间，不能反结账。", "Org B2024-01的银行日记账已归档，请完成反归档后再进行反结账操作。"),
                messages(result));
        // All three checkouts remain stored.
        assertEquals(3, Store.find("cas_finalcheckout").size());
    }
}
