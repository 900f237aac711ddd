/*
 * Runs cancelmatch on pay bills and on auto-match result rows, using a JSON fixture of pay bills
 * and bank transaction details. For pay bills it checks what cancelling resets on the linked
 * detail and on the bill. For result rows it checks the validator, which reads the selected rows
 * from the option.
 */
package kd.fi.cas.reconcile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.fi.cas.JobTestSupport;

/** Cancelling the match of bills with bank flows, and the smart-match cancel check. */
public class CancelMatchTest extends JobTestSupport {

    @Before
    public void setUp() {
        loadResource("/reconcile/cancelmatch.json");
    }

    @Test
    public void cancelMatchClearsMatchedFlowsOfMatchedBills() {
        OperationResult result = run("cancelmatch", "cas_paybill", null, 1L, 2L);
        // Bill 2 is unmatched and fails, so the run as a whole fails while bill 1 still succeeds.
        assertFalse(result.isSuccess());
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertEquals("|单据未匹配，无需取消匹配。", text(result));
        assertEquals("", Store.get("bei_transdetail_cas", 501L).getString("receredway"));
        assertTrue(Store.get("bei_transdetail_cas", 501L).getDynamicObjectCollection("recedbillentry").isEmpty());
        // Cancelling resets both the detail's received type and the bill's match flag to "0".
        assertEquals("0|0", Store.get("bei_transdetail_cas", 501L).getString("receredtype") + "|" + Store.get("cas_paybill", 1L).getString("matchflag"));
        // received by hand: no match to cancel; linked to a receipt bill: another bill type
        assertEquals("hand", Store.get("bei_transdetail_cas", 502L).getString("receredway"));
        assertEquals("handmatch", Store.get("bei_transdetail_cas", 503L).getString("receredway"));
    }

    @Test
    public void cancelMatchOpValidatorAllowsOnlyMatchedRows() {
        // Row 1 is matched, so selecting it alone passes.
        assertTrue(run("cancelmatch", "cas_autocalresult", option("selectedRowsData", "1"), 1L).isSuccess());
        // Row 2 is still awaiting a match, so any selection that includes it is rejected.
        OperationResult result = run("cancelmatch", "cas_autocalresult", option("selectedRowsData", "1, 2"), 1L);
        assertFalse(result.isSuccess());
        assertEquals("选择的记录中包含待匹配的记录，请重新选择。", result.getMessage());
        // An empty selection is rejected with a message asking the user to pick rows.
        assertEquals("请选择数据行。", run("cancelmatch", "cas_autocalresult", option("selectedRowsData", ""), 1L).getMessage());
    }
}
