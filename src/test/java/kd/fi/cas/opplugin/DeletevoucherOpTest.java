/*
 * Checks that deletevoucher on payment bills clears vouchernum on an ordinary bill and refuses a
 * bill flagged ishistory, while the other bill in the batch still succeeds.
 */
package kd.fi.cas.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Collections;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.fi.cas.JobTestSupport;

public class DeletevoucherOpTest extends JobTestSupport {

    @Test
    public void clearsVoucherNumberExceptOnHistoryBills() {
        loadStore("""
            {"cas_paybill": [{"id": 1, "billno": "P1", "vouchernum": "V-001"},
                             {"id": 2, "billno": "P2", "vouchernum": "V-002", "ishistory": true}]}""");
        OperationResult result = run("deletevoucher", "cas_paybill", null, 1L, 2L);
        // One refused bill makes the whole result unsuccessful, yet bill 1 is still listed among
        // the success ids.
        assertFalse(result.isSuccess());
        assertEquals(Collections.singletonList(1L), result.getSuccessPkIds());
        assertEquals("历史集成单据，不允许此操作。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        // The voucher number is cleared to an empty string, and the refused history bill keeps
        // V-002.
        assertEquals("", Store.get("cas_paybill", 1L).getString("vouchernum"));
        assertEquals("V-002", Store.get("cas_paybill", 2L).getString("vouchernum"));
    }
}
