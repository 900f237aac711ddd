/*
 * Checks that unaudit of transfer applications is refused for a bill that a payment bill names as
 * its source and for a voided bill, while a bill with neither goes back to status A in the same
 * run.
 */
package kd.fi.cas.validator.transferapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.fi.cas.JobTestSupport;

public class TransferApplyUnAuditValidatorTest extends JobTestSupport {

    @Test
    public void unauditBlockedByPaymentBillOrVoid() {
        // Bill 2 is the source of pay bill 50 and bill 3 carries invalidflag; bill 1 has neither.
        loadStore("""
            {"cas_transferapply": [{"id": 1, "billstatus": "C"}, {"id": 2, "billstatus": "C"},
                                   {"id": 3, "billstatus": "C", "invalidflag": true}],
             "cas_paybill": [{"id": 50, "sourcebillid": 2}]}""");
        OperationResult result = run("unaudit", "cas_transferapply", null, 1L, 2L, 3L);
        assertFalse(result.isSuccess());
        assertEquals(Collections.singletonList(1L), result.getSuccessPkIds());
        // The failures come as key-and-message pairs in this order: bill 2 for its linked payment
        // bill, then bill 3 as voided.
        assertEquals(Arrays.asList("2:此调拨申请单存在关联的付款处理单，无法进行反审核。", "3:已作废。无法进行业务操作。"), pkMessages(result));
        assertEquals("A", Store.get("cas_transferapply", 1L).getString("billstatus"));
        // A refused bill keeps status C.
        assertEquals("C", Store.get("cas_transferapply", 2L).getString("billstatus"));
    }
}
