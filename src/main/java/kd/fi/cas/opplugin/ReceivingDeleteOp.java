/*
 * Deletion of receipt bills (cas_recbill): what goes with a receipt that is deleted.
 * dealChangeHotData takes away the journal entries booked for hot (red-reversal) receipts that are
 * deleted, and their bill links; dealRecChangeBill sends the audited change records
 * (cas_recbill_change) that reversed a receipt back to saved, as the reversal they made is
 * undone.
 */
package kd.fi.cas.opplugin;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.helper.CasBotpHelper;

public class ReceivingDeleteOp extends AbstractOperationServicePlugIn {

    private static final String REC_BILL = "cas_recbill";

    /** 删除热数据的日记账和关联关系 */
    public void dealChangeHotData(DynamicObject[] hotBills) {
        Set<Long> ids = Arrays.stream(hotBills).map(bill -> bill.getLong("id")).filter(id -> id != 0L).collect(Collectors.toSet());
        if (ids.isEmpty()) {
            return;
        }
        QFilter[] journalFilter = {new QFilter("sourcebilltype", "=", REC_BILL), new QFilter("sourcebillid", "in", ids)};
        DeleteServiceHelper.delete("cas_bankjournal", journalFilter);
        DeleteServiceHelper.delete("cas_cashjournal", journalFilter);
        for (Long id : ids) {
            CasBotpHelper.deleteRation(id, new String[]{REC_BILL});
        }
    }

    /** 退回源收款单的红冲变更单 */
    public void dealRecChangeBill(DynamicObject recBill) {
        DynamicObject[] changeBills = BusinessDataServiceHelper.load("cas_recbill_change", "id,billstatus", new QFilter[]{
                new QFilter("sourcebillid", "=", recBill.getLong("id")),
                new QFilter("hotaccount", "=", HotAccountEnum.HOTBILL.getValue()),
                new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())});
        for (DynamicObject changeBill : changeBills) {
            changeBill.set("billstatus", BillStatusEnum.SAVE.getValue());
        }
        if (changeBills.length > 0) {
            SaveServiceHelper.update(changeBills);
        }
    }
}
