/*
 * Organisation divide of receipt bills (isorgsdivide). A row whose settle org (e_settleorg)
 * differs from the bill's org is divided off into a virtual receipt of that org: isvirtual, made
 * from the receipt (sourcebilltype cas_recbill, sourcebillid) and from that row
 * (e_sourcebillentryid), for the row's amount, in the receipt's status, and linked to it. Each
 * row is divided once. Cancelling the divide of rows deletes their virtual receipts, unless one
 * of them has been settled. When a divided receipt is received, its virtual receipts are received
 * with it on the same date.
 */
package kd.fi.cas.business.opservice.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.DynamicObjectHelper;

public class RecBillSupDivideHelper {

    private static final String REC_BILL = "cas_recbill";
    private static final String[] COPIED = {"currency", "basecurrency", "exchangerate", "quotation", "receivingtype",
            "settletype", "biztype", "payertype", "payer", "payername", "bizdate", "payeedate", "accountbank", "accountcash"};

    private RecBillSupDivideHelper() {
    }

    /** The virtual receipts divided off from the receipt, all or those of the given rows. */
    private static DynamicObject[] virtualBills(long recBillId, Collection<Long> entryIds) {
        QFilter filter = new QFilter("isvirtual", "=", true).and("sourcebilltype", "=", REC_BILL).and("sourcebillid", "=", recBillId);
        if (entryIds != null) {
            filter.and("entry.e_sourcebillentryid", "in", entryIds);
        }
        return BusinessDataServiceHelper.load(REC_BILL, "id,billno,billstatus,payeedate,entry", new QFilter[]{filter});
    }

    /** 保存后执行组织分摊 */
    public static void recBillSaveOrgsDivideOp(DynamicObject recBill) {
        long recBillId = recBill.getLong("id");
        long orgId = DynamicObjectHelper.getPk(recBill, "org");
        List<Long> divided = new ArrayList<>();
        for (DynamicObject virtualBill : virtualBills(recBillId, null)) {
            virtualBill.getDynamicObjectCollection("entry").forEach(row -> divided.add(row.getLong("e_sourcebillentryid")));
        }
        List<DynamicObject> newBills = new ArrayList<>();
        int seq = 0;
        for (DynamicObject row : recBill.getDynamicObjectCollection("entry")) {
            seq++;
            long settleOrgId = DynamicObjectHelper.getPk(row, "e_settleorg");
            if (settleOrgId == 0L || settleOrgId == orgId || divided.contains(row.getLong("id"))) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(REC_BILL);
            for (String prop : COPIED) {
                bill.set(prop, recBill.get(prop));
            }
            bill.set("billno", recBill.getString("billno") + "-" + seq);
            bill.set("billstatus", recBill.getString("billstatus"));
            bill.set("org", row.getDynamicObject("e_settleorg"));
            bill.set("isvirtual", true);
            bill.set("sourcebilltype", REC_BILL);
            bill.set("sourcebillid", recBillId);
            bill.set("sourcebillnumber", recBill.getString("billno"));
            bill.set("actrecamt", row.getBigDecimal("e_actamt"));
            DynamicObject newRow = bill.getDynamicObjectCollection("entry").addNew();
            newRow.set("e_actamt", row.getBigDecimal("e_actamt"));
            newRow.set("e_receivableamt", row.getBigDecimal("e_receivableamt"));
            newRow.set("e_settleorg", row.getDynamicObject("e_settleorg"));
            newRow.set("e_sourcebillid", recBillId);
            newRow.set("e_sourcebillentryid", row.getLong("id"));
            newBills.add(bill);
        }
        if (!newBills.isEmpty()) {
            SaveServiceHelper.save(newBills.toArray(new DynamicObject[0]));
            newBills.forEach(bill -> CasBotpHelper.saveRelation(REC_BILL, recBillId, REC_BILL, bill.getLong("id")));
        }
    }

    /** 取消组织分摊 */
    public static void recBillSaveOpDoCancelDivideOp(DynamicObject recBill, List<Long> selectEntryIds) {
        DynamicObject[] bills = virtualBills(recBill.getLong("id"), selectEntryIds);
        List<Object> ids = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            if (bill.getDynamicObjectCollection("entry").stream().anyMatch(row -> row.getBigDecimal("e_settledamt").signum() != 0)) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "拆分后的收款单%s已结算，不能取消拆分。",
                        "RecBillSupDivideHelper_0", "fi-cas-business"), bill.getString("billno")));
            }
            ids.add(bill.getPkValue());
        }
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(REC_BILL, new QFilter[]{new QFilter("id", "in", ids)});
            for (Object id : ids) {
                CasBotpHelper.deleteRation(REC_BILL, new Long[]{recBill.getLong("id")}, ((Number) id).longValue());
            }
        }
    }

    /** 收款时处理组织分摊 */
    public static void recBillRecOpDoDivideOp(DynamicObject recBill) {
        if (!recBill.getBoolean("isorgsdivide")) {
            return;
        }
        DynamicObject[] bills = virtualBills(recBill.getLong("id"), null);
        for (DynamicObject bill : bills) {
            bill.set("billstatus", BillStatusEnum.PAY.getValue());
            bill.set("payeedate", recBill.getDate("payeedate"));
        }
        if (bills.length > 0) {
            SaveServiceHelper.save(bills);
        }
    }
}
