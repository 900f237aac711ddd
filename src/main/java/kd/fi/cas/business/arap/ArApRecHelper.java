/*
 * Receipt bills and the receivable side. lockEntryAmtForArBill holds the amounts of a saved or
 * submitted receipt on the rows of the AR bills (ar_finarbill) its rows are settled against (core
 * bill of the row), as the write-back configuration from ar_finarbill to cas_recbill names them.
 */
package kd.fi.cas.business.arap;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.RecBillSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

public class ArApRecHelper {

    private static final String AR_BILL = "ar_finarbill";

    private ArApRecHelper() {
    }

    /** 锁定应收单分录金额 */
    public static void lockEntryAmtForArBill(DynamicObject recBill) {
        boolean fromArBill = recBill.getDynamicObjectCollection("entry").stream()
                .anyMatch(row -> AR_BILL.equals(row.getString("e_corebilltype")) && row.getLong("e_corebillid") != 0L);
        if (fromArBill) {
            WriteBackServiceImpl.getInstance().write(Collections.singletonList(recBill), AR_BILL, WriteBackOperateEnum.SUBMIT,
                    new RecBillSaveOrSubmitWriteBackConsumer(), true);
        }
    }
}
