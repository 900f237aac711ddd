package kd.fi.cas.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

/** The plug-ins that add nothing to their operation: the operation runs as the host's own. */
public class PassiveOpsTest {

    @Before
    public void setUp() {
        Store.clear();
        Store.load(JSON.parseObject("""
            {"cas_paybill": [{"id": 1, "billno": "P1", "billstatus": "C"}],
             "cas_receivingbilltype": [{"id": 101, "number": "RT-01"}]}"""));
    }

    @Test
    public void receivingBillTypeDeleteRemovesTheType() {
        assertTrue(run("delete", "cas_receivingbilltype", 101L).isSuccess());
        assertNull(Store.get("cas_receivingbilltype", 101L));
    }

    @Test
    public void repairBotpRelationLeavesTheBill() {
        OperationResult result = run("repairbotprelation", "cas_paybill", 1L);
        assertTrue(result.isSuccess());
        assertEquals("C", Store.get("cas_paybill", 1L).getString("billstatus"));
    }

    @Test
    public void payBillTransChangeLeavesTheBill() {
        OperationResult result = run("transchange", "cas_paybill", 1L);
        assertEquals(1L, result.getSuccessPkIds().get(0));
        assertEquals("P1", Store.get("cas_paybill", 1L).getString("billno"));
    }

    private static OperationResult run(String op, String entity, Object pk) {
        return OperationServiceHelper.executeOperate(op, entity, new Object[]{pk}, OperateOption.create());
    }
}
