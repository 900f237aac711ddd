/*
 * The part of a write-back that depends on the kind of bill and operation: which rows of the bill
 * link to source bills, which amount they carry, and whether the bill counts as finished (its
 * amount written to the source's written field), as pending (its amount held in the source's locked
 * field) or as released (no longer counted). WriteBackServiceImpl creates a consumer from its
 * class and asks it for each bill it counts; bills of the running operation come "in batch": paid
 * or received ones count as finished, deleted, charged-back or unsubmitted ones as released, and
 * the others (and all stored bills) by their status.
 */
package kd.fi.cas.business.writeback;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;

public abstract class AbstractWriteBackConsumer {

    /** Entry whose rows link to source entry rows. */
    public String getEntryKey() {
        return "entry";
    }

    /** Row field holding the source bill id of a row. */
    public String getEntrySourceBillIdKey() {
        return "e_sourcebillid";
    }

    /** Row field holding the source row id of a row. */
    public String getEntrySourceEntryIdKey() {
        return "e_sourcebillentryid";
    }

    /** Row amount written back when the configuration names none. */
    public String getEntryAmountKey() {
        return "e_actamt";
    }

    /** Header amount written back (header-level links) when the configuration names none. */
    public String getHeaderAmountKey() {
        return "actpayamt";
    }

    /** Whether the bill's amount counts as done (paid or received). */
    public boolean isFinished(DynamicObject bill, WriteBackOperateEnum op, boolean inBatch) {
        if (inBatch && (op == WriteBackOperateEnum.PAY || op == WriteBackOperateEnum.RECEIVE)) {
            return true;
        }
        return BillStatusEnum.PAY.getValue().equals(bill.getString("billstatus"));
    }

    /** Whether the bill no longer takes up any amount of its source bills. */
    public boolean isReleased(DynamicObject bill, WriteBackOperateEnum op, boolean inBatch) {
        if (inBatch && (op == WriteBackOperateEnum.DELETE || op == WriteBackOperateEnum.CHARGEBACK
                || op == WriteBackOperateEnum.UNSUBMIT)) {
            return true;
        }
        String status = bill.getString("billstatus");
        return BillStatusEnum.CHARGEBANK.getValue().equals(status) || BillStatusEnum.DEAD.getValue().equals(status);
    }
}
