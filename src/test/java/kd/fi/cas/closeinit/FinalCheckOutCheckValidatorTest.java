/*
 * Tests the checkout validator on shared DATA. Org 100 has reconciliation enabled and finished but
 * an unbalanced adjusted balance. Org 200 has reconciliation enabled but no finished init. Org 300
 * checks against a ledger whose current period lags. With closeCacheKey set, the validator puts
 * its message in a cache keyed by org instead of refusing. A batch that mixes orgs still runs each
 * org's checks.
 */
package kd.fi.cas.closeinit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.cas.JobTestSupport;
import kd.fi.cas.util.FiCacheHelper;

public class FinalCheckOutCheckValidatorTest extends JobTestSupport {

    /**
     * DATA is built on FinalCheckOutTest.PERIODS. Org 100's journal has 100 checked and 30
     * unchecked, while its statement has only the checked 100. Org 300 has checkwithgl true and a
     * ledger at period 1.
     */
    static final String DATA = "{" + FinalCheckOutTest.PERIODS + """
        "bd_accountbanks": [{"id": 900, "bankaccountnumber": "6222", "currency": [{"fbasedataid": {"id": 1, "name": "人民币"}}]}],
        "cas_rec_edc": [{"id": 5, "org": {"id": 100}, "recperiod": {"id": 1}}, {"id": 6, "org": {"id": 200}, "recperiod": {"id": 1}}],
        "cas_rec_init": [{"id": 7, "org": {"id": 100}, "isfinishinit": "1"}],
        "cas_bankjournal": [{"id": 11, "org": {"id": 100}, "accountbank": {"id": 900}, "currency": {"id": 1}, "bookdate": "2024-02-10",
                             "debitamount": 100, "ischeck": "1"},
                            {"id": 12, "org": {"id": 100}, "accountbank": {"id": 900}, "currency": {"id": 1}, "bookdate": "2024-02-29 15:00:00",
                             "debitamount": 30, "ischeck": "0"}],
        "cas_bankstatement": [{"id": 21, "org": {"id": 100}, "accountbank": {"id": 900}, "currency": {"id": 1}, "bizdate": "2024-02-11",
                               "debitamount": 100, "ischeck": "1"}],
        "cas_finalcheckout": [{"id": 901, "org": {"id": 100}, "period": {"id": 2}}, {"id": 902, "org": {"id": 200}, "period": {"id": 2}},
                              {"id": 903, "org": {"id": 300}, "period": {"id": 3}}],
        "cas_sysparam": [{"id": 1, "org": {"id": 300}, "checkwithgl": true}],
        "gl_accountbook": [{"id": 1, "org": {"id": 300}, "curperiod": {"id": 1}}]}""";

    @Test
    public void checkOutNeedsFinishedReconciliationInitAndBalancedAdjustments() {
        loadStore(DATA);
        // the statement's debit is money out on the bank's side: it does not meet the journal's debits
        OperationResult result = run("checkout", "cas_finalcheckout", null, 901L, 902L);
        // Both 901 and 902 are refused: 902 for org 200's missing reconciliation init, and 901 for
        // the imbalance.
        assertEquals(0, result.getSuccessPkIds().size());
        assertEquals(Arrays.asList("当前结账期间已启用银企对账并且银企对账平衡后才允许结账，请先完成对账初始化再结账。",
                "组织：Org A、账户：6222、币种：人民币对应的余额调节表调整后余额不平，不能结账。"), messages(result));
        // in a period close the messages go to the cache by org instead
        result = run("checkout", "cas_finalcheckout", option("closeCacheKey", "k1"), 901L);
        assertTrue(result.isSuccess());
        assertEquals("组织：Org A、账户：6222、币种：人民币对应的余额调节表调整后余额不平，不能结账。",
                FiCacheHelper.getSessionlessCacheInstance("finalCheckOutRegion").get("100"));
    }

    @Test
    public void checkOutInStepWithTheLedger() {
        loadStore(DATA);
        // Checkout 903 is for period 3 while org 300's ledger is at 2024-01, so it is refused.
        OperationResult result = run("checkout", "cas_finalcheckout", null, 903L);
        assertEquals(Collections.singletonList("总账当前期间“2024-01”早于结账期间“2024-03”，请先完成总账结账。"), messages(result));
        // This replace depends on DATA's exact spacing. Moving the ledger to period 3 lets 903
        // pass.
        loadStore(DATA.replace("\"curperiod\": {\"id\": 1}", "\"curperiod\": {\"id\": 3}"));
        assertEquals(Collections.singletonList(903L), run("checkout", "cas_finalcheckout", null, 903L).getSuccessPkIds());
        // an unbalanced org in the same batch does not spare the others the ledger check
        loadStore(DATA);
        // Checkout 901 fails on the imbalance, yet 903 still gets its ledger message and neither
        // pk succeeds.
        result = run("checkout", "cas_finalcheckout", null, 901L, 903L);
        assertEquals(0, result.getSuccessPkIds().size());
        assertTrue(messages(result).contains("总账当前期间“2024-01”早于结账期间“2024-03”，请先完成总账结账。"));
    }
}
