/*
 * Stand-in for the host platform: the receivables application's self-settlement service.
 * autoSettle settles each bill of the first list with the bill at the same place in the second
 * (e.g. a receipt with its red reversal): the amount is the smaller open amount ("unsettleamount",
 * taken as absolute), moved on both stored bills from "unsettleamount" to "settleamount" (with each
 * bill's sign), and recorded as an "ar_settlerecord" (main bill on the header, the other bill in
 * its "entry" row). It answers the ids of the records made.
 */
package kd.bos.stub.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class ArRecSelfService {

    public List<Object> autoSettle(DynamicObject[] mainBills, DynamicObject[] asstBills) {
        List<Object> records = new ArrayList<>();
        for (int i = 0; i < Math.min(mainBills.length, asstBills.length); i++) {
            DynamicObject main = stored(mainBills[i]);
            DynamicObject asst = stored(asstBills[i]);
            BigDecimal amount = main.getBigDecimal("unsettleamount").abs().min(asst.getBigDecimal("unsettleamount").abs());
            if (amount.signum() == 0) {
                continue;
            }
            BigDecimal mainAmount = settle(main, amount);
            BigDecimal asstAmount = settle(asst, amount);
            DynamicObject record = Store.newObject("ar_settlerecord");
            record.set("mainbillentity", main.getDataEntityType().getName());
            record.set("mainbillid", main.getPkValue());
            record.set("mainbillnumber", main.getString("billno"));
            record.set("settleamount", mainAmount);
            record.set("isvoucher", false);
            DynamicObject row = record.getDynamicObjectCollection("entry").addNew();
            row.set("e_asstbillentity", asst.getDataEntityType().getName());
            row.set("e_asstbillid", asst.getPkValue());
            row.set("e_asstbillnumber", asst.getString("billno"));
            row.set("e_settleamount", asstAmount);
            Store.save(main, asst, record);
            records.add(record.getPkValue());
        }
        return records;
    }

    private static DynamicObject stored(DynamicObject bill) {
        DynamicObject stored = Store.get(bill.getDataEntityType().getName(), bill.getPkValue());
        return stored == null ? bill : stored;
    }

    /** Moves the amount, with the sign of the bill's open amount; gives the signed amount moved. */
    private static BigDecimal settle(DynamicObject bill, BigDecimal amount) {
        BigDecimal moved = bill.getBigDecimal("unsettleamount").signum() < 0 ? amount.negate() : amount;
        bill.set("unsettleamount", bill.getBigDecimal("unsettleamount").subtract(moved));
        bill.set("settleamount", bill.getBigDecimal("settleamount").add(moved));
        return moved;
    }
}
