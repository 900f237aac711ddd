/*
 * Payment bills and the payable/receivable side. lockEntryAmt holds the amounts of saved or
 * submitted payment bills on the rows of their source bills (AR/AP bills or any other source), as
 * the write-back configuration names them. batchPushAp hands paid payment bills to the payable
 * side: each paid bill whose rows come from AP bills (e_corebilltype ap_*) is settled against those
 * bills in an AP settlement record (ap_settlerecord), and its rows count as settled.
 */
package kd.fi.cas.business.arap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.PaymentSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;

public class ArApPaymentHelper {

    private ArApPaymentHelper() {
    }

    /** 锁定应收应付单金额 */
    public static void lockEntryAmt(List<DynamicObject> bills, String srcBillType) {
        // Same as the other overload with the arguments in the other order; both call lock with
        // the same bills and source type.
        lock(srcBillType, bills);
    }

    /** 锁定源单金额 */
    public static void lockEntryAmt(String srcBillType, List<DynamicObject> bills) {
        lock(srcBillType, bills);
    }

    private static void lock(String srcBillType, List<DynamicObject> bills) {
        // Writes back with the SUBMIT operation through PaymentSaveOrSubmitWriteBackConsumer, so
        // the amounts of these bills are held on the source-bill rows that the write-back
        // configuration for srcBillType names.
        WriteBackServiceImpl.getInstance().write(bills, srcBillType, WriteBackOperateEnum.SUBMIT,
                new PaymentSaveOrSubmitWriteBackConsumer(), false);
    }

    /** 推送应付：settles paid payment bills against the AP bills of their rows. */
    public static void batchPushAp(DynamicObject[] payBills) {
        // A null or empty array returns before any query or save.
        if (payBills == null || payBills.length == 0) {
            return;
        }
        List<DynamicObject> records = new ArrayList<>();
        List<DynamicObject> settledBills = new ArrayList<>();
        for (DynamicObject payBill : payBills) {
            // Skips bills that are not paid, and bills already the main bill (cas_paybill) of an
            // ap_settlerecord, so calling again for the same bill adds no second record.
            if (!BillStatusEnum.PAY.getValue().equals(payBill.getString("billstatus"))
                    || QueryServiceHelper.exists("ap_settlerecord", new QFilter[]{new QFilter("mainbillentity", "=", "cas_paybill")
                    .and("mainbillid", "=", payBill.getLong("id"))})) {
                continue;
            }
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ap_settlerecord");
            DynamicObjectCollection recordRows = record.getDynamicObjectCollection("entry");
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject row : payBill.getDynamicObjectCollection("entry")) {
                String coreType = row.getString("e_corebilltype");
                // Only rows whose core bill is an ap_ entity with a non-zero id are settled; other
                // rows stay as they are.
                if (coreType == null || !coreType.startsWith("ap_") || row.getLong("e_corebillid") == 0L) {
                    continue;
                }
                // The part of the paid amount not yet settled: e_actamt 100 with e_settledamt 40
                // gives 60 on the record row. Any non-zero amount, negative too, gets a row.
                BigDecimal amount = row.getBigDecimal("e_actamt").subtract(row.getBigDecimal("e_settledamt"));
                if (amount.signum() == 0) {
                    continue;
                }
                DynamicObject recordRow = recordRows.addNew();
                recordRow.set("e_asstbillentity", coreType);
                recordRow.set("e_asstbillid", row.getLong("e_corebillid"));
                recordRow.set("e_asstbillentryid", row.getLong("e_corebillentryid"));
                recordRow.set("e_settleamt", amount);
                // The row now counts as settled up to its paid amount; its unsettled amount is
                // payable minus paid, e.g. payable 120, paid 100 gives 20.
                row.set("e_settledamt", row.getBigDecimal("e_actamt"));
                row.set("e_unsettledamt", row.getBigDecimal("e_payableamt").subtract(row.getBigDecimal("e_actamt")));
                total = total.add(amount);
            }
            // With no qualifying row no record is made, and the bill's header fields are not
            // touched.
            if (recordRows.isEmpty()) {
                continue;
            }
            record.set("org", payBill.getDynamicObject("org"));
            record.set("mainbillentity", "cas_paybill");
            record.set("mainbillid", payBill.getLong("id"));
            record.set("mainbillno", payBill.getString("billno"));
            record.set("settleamt", total);
            // The pay date is used when set; otherwise the current time.
            record.set("settledate", payBill.getDate("paydate") != null ? payBill.getDate("paydate") : new Date());
            record.set("isvoucher", false);
            records.add(record);
            BigDecimal settled = BigDecimal.ZERO;
            BigDecimal unsettled = BigDecimal.ZERO;
            // Sums over every row, including rows not from AP bills, using their settled amounts
            // as they now stand. Rows settled 100 and 0, payable 120 and 50, give settled 100 and
            // unsettled 20 + 50 = 70.
            for (DynamicObject row : payBill.getDynamicObjectCollection("entry")) {
                settled = settled.add(row.getBigDecimal("e_settledamt"));
                unsettled = unsettled.add(row.getBigDecimal("e_payableamt").subtract(row.getBigDecimal("e_settledamt")));
            }
            payBill.set("settleamount", settled);
            payBill.set("unsettleamount", unsettled);
            // Any positive unsettled amount gives partsettle; zero or less gives settled.
            payBill.set("settlestatus", unsettled.signum() > 0 ? "partsettle" : "settled");
            settledBills.add(payBill);
        }
        // Bills are added to settledBills only together with a record, so both arrays are empty or
        // both are non-empty. Records are saved before the bills are updated.
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
            SaveServiceHelper.update(settledBills.toArray(new DynamicObject[0]));
        }
    }
}
