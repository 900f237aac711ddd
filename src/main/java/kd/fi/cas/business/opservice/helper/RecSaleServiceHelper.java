/*
 * Receipts written back to the sales orders and sales contracts of their rows (core bills), as
 * cas_writebackconfig configures: a receipt added (added true) counts as received; one taken
 * away (added false: the state before a change, a receipt undone) no longer counts.
 */
package kd.fi.cas.business.opservice.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.AbstractWriteBackConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

public class RecSaleServiceHelper {

    private RecSaleServiceHelper() {
    }

    /** 收款单回写销售订单及合同 */
    public static void convertSaleAndContract(DynamicObject[] recBills, boolean added) {
        if (recBills == null || recBills.length == 0) {
            return;
        }
        WriteBackServiceImpl.getInstance().write(Arrays.asList(recBills), null,
                added ? WriteBackOperateEnum.RECEIVE : WriteBackOperateEnum.DELETE, new AbstractWriteBackConsumer() {
                }, true);
    }
}
