/*
 * Runs three operations whose plug-ins contribute no logic and checks only the host's default
 * effect. Delete removes the row, while repairbotprelation and transchange leave the bill's fields
 * as loaded. setUp reloads the store before each test, so the receiving type deleted in one test
 * is present again in the next.
 */
package kd.fi.cas.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.fi.cas.JobTestSupport;

/** The plug-ins that add nothing to their operation: the operation runs as the host's own. */
public class PassiveOpsTest extends JobTestSupport {

    @Before
    public void setUp() {
        // The fixture is one status-C payment bill, to check that it is left unchanged, and one
        // receiving bill type for the delete test.
        loadStore("""
            {"cas_paybill": [{"id": 1, "billno": "P1", "billstatus": "C"}],
             "cas_receivingbilltype": [{"id": 101, "number": "RT-01"}]}""");
    }

    @Test
    public void receivingBillTypeDeleteRemovesTheType() {
        assertTrue(run("delete", "cas_receivingbilltype", null, 101L).isSuccess());
        assertNull(Store.get("cas_receivingbilltype", 101L));
    }

    @Test
    public void repairBotpRelationLeavesTheBill() {
        OperationResult result = run("repairbotprelation", "cas_paybill", null, 1L);
        assertTrue(result.isSuccess());
        assertEquals("C", Store.get("cas_paybill", 1L).getString("billstatus"));
    }

    @Test
    public void payBillTransChangeLeavesTheBill() {
        OperationResult result = run("transchange", "cas_paybill", null, 1L);
        // This test checks success through the first success id rather than isSuccess, then checks
        // that the bill number is unchanged.
        assertEquals(1L, result.getSuccessPkIds().get(0));
        assertEquals("P1", Store.get("cas_paybill", 1L).getString("billno"));
    }
}
