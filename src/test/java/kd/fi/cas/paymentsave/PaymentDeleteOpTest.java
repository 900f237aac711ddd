/*
 * Checks that deleting payment bills unwinds what they hold elsewhere. The write-back config
 * releases the amount locked on the source payable row, the fee bill is repointed to another
 * payment bill made from it, and entrust relations that target a deleted bill are removed. Only
 * draft bills are deleted; others are reported and kept.
 */
package kd.fi.cas.paymentsave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.fi.cas.JobTestSupport;

public class PaymentDeleteOpTest extends JobTestSupport {

    @Test
    public void deleteReleasesSourcesAndRepointsFeeBills() {
        // The config links ap_finapbill detailentry rows (lock field e_lockedamt) to paybill
        // e_actamt. Fee bill 20 points at bill 1, and bill 2 was also made from fee bill 20.
        // Relation 50 targets bill 1.
        loadStore("""
            {"cas_writebackconfig": [{"id": 800, "sourceentity": {"id": 801, "number": "ap_finapbill"},
                "targetentity": {"id": 802, "number": "cas_paybill"}, "srcentry": "detailentry", "srcamtfield": "e_amount",
                "srclockfield": "e_lockedamt", "srcwritefield": "e_paidamt", "tgtamtfield": "e_actamt"}],
             "ap_finapbill": [{"id": 500, "billno": "AP-1", "detailentry": [{"id": 501, "e_amount": 300, "e_lockedamt": 80}]}],
             "cfm_feebill": [{"id": 20, "paybill": 1}],
             "cas_entrustrelation": [{"id": 50, "srcbillid": 9, "srcentity": "cas_paybill", "tarbillid": 1, "tarentity": "cas_paybill"}],
             "cas_paybill": [
               {"id": 1, "billno": "P1", "billstatus": "A", "org": {"id": 100}, "sourcebilltype": "cfm_feebill", "sourcebillid": 20,
                "createtime": "2024-05-02", "actpayamt": 10, "entry": [{"id": 11, "e_actamt": 10}]},
               {"id": 2, "billno": "P0", "billstatus": "C", "org": {"id": 100}, "sourcebilltype": "cfm_feebill", "sourcebillid": 20,
                "createtime": "2024-05-01", "actpayamt": 10, "entry": [{"id": 21, "e_actamt": 10}]},
               {"id": 3, "billno": "P3", "billstatus": "A", "org": {"id": 100}, "sourcebilltype": "ap_finapbill", "sourcebillid": 500,
                "actpayamt": 80, "entry": [{"id": 31, "e_actamt": 80, "e_sourcebillid": 500, "e_sourcebillentryid": 501}]},
               {"id": 4, "billno": "P4", "billstatus": "B", "org": {"id": 100}, "actpayamt": 5, "entry": [{"id": 41, "e_actamt": 5}]}]}""");
        // Bill 4 is in status B, so it is refused and stays in the store.
        OperationResult result = run("delete", "cas_paybill", null, 1L, 3L, 4L);
        assertEquals(List.of(1L, 3L), result.getSuccessPkIds());
        assertEquals(List.of("付款单P4不是暂存状态，不能删除。"), messages(result));
        assertNull(stored("cas_paybill", 1L));
        assertNull(stored("cas_paybill", 3L));
        assertNotNull(stored("cas_paybill", 4L));
        // With bill 1 gone, fee bill 20 now points at bill 2, the other payment bill whose source
        // is fee bill 20.
        assertEquals(2L, stored("cfm_feebill", 20L).getLong("paybill"));
        // Bill 3's row locked 80 on row 501, and deleting it releases the lock: 80 - 80 = 0.
        assertAmount(0, stored("ap_finapbill", 500L).getDynamicObjectCollection("detailentry").get(0).getBigDecimal("e_lockedamt"));
        // Relation 50 had bill 1 as its target and is deleted with it.
        assertTrue(Store.find("cas_entrustrelation").isEmpty());
    }
}
