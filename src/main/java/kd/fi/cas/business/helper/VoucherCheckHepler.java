/*
 * Voucher check of paid or received bills: a bill has a voucher when the accounting platform's
 * tracker (ai_daptracker: billtype, sourcebillid, voucherid) holds one for it; the bill's
 * isvoucher follows.
 */
package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class VoucherCheckHepler {

    private VoucherCheckHepler() {
    }

    /** 凭证检查 */
    public static void batchDoVoucherCheck(List<DynamicObject> bills) {
        // A null or empty list returns at once, so no tracker query runs with an empty id set.
        if (bills == null || bills.isEmpty()) {
            return;
        }
        Set<Long> ids = new HashSet<>();
        bills.forEach(bill -> ids.add(bill.getLong("id")));
        Set<Long> vouchered = new HashSet<>();
        // Tracker rows are matched by sourcebillid alone; billtype is selected but not compared.
        for (DynamicObject row : QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid,billtype",
                new QFilter[]{new QFilter("sourcebillid", "in", ids)})) {
            // A tracker row with voucherid 0 holds no voucher, so a bill counts as vouchered when
            // any of its rows has a nonzero voucherid.
            if (row.getLong("voucherid") != 0L) {
                vouchered.add(row.getLong("sourcebillid"));
            }
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject bill : bills) {
            boolean hasVoucher = vouchered.contains(bill.getLong("id"));
            // Only bills whose flag differs are collected: a bill with isvoucher false and a
            // voucher found becomes true and is saved, while one already true stays out.
            if (bill.getBoolean("isvoucher") != hasVoucher) {
                bill.set("isvoucher", hasVoucher);
                changed.add(bill);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
    }
}
