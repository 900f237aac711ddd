/*
 * Receipts (and claim bills) written back to their core bills (rows: e_corebilltype, e_corebillid,
 * e_corebillentryid) as cas_writebackconfig configures, and the receipt's over amount: what it
 * receives for core bills beyond what they still had open (结转金额, kept in "overamount").
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.AbstractWriteBackConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.util.EmptyUtil;

public class RecBillOverAmountHelper {

    private RecBillOverAmountHelper() {
    }

    /**
     * 核心单据回写（含校验）
     *
     * @param validateOnly only check, without writing
     * @return the message of an over-receipt that the operation does not allow (a check only), else null
     */
    public static String getWriteBackVad(DynamicObject bill, WriteBackOperateEnum op, boolean validateOnly) {
        if (bill == null) {
            return null;
        }
        AbstractWriteBackConsumer consumer = consumerOf(bill);
        if (validateOnly) {
            BigDecimal over = WriteBackServiceImpl.getInstance().overAmount(bill, consumer, true);
            return over.signum() > 0 ? String.format(ResManager.loadKDString("%s：金额比核心单据的未结算金额多%s。", "RecBillOverAmountHelper_0", "fi-cas-business"),
                    bill.getString("billno"), over.stripTrailingZeros().toPlainString()) : null;
        }
        WriteBackServiceImpl.getInstance().write(Collections.singletonList(bill), null, op, consumer, true);
        return null;
    }

    public static void writeBackOp(DynamicObject recBill, WriteBackOperateEnum op, boolean isValidate) {
        writeBackOp(recBill, op, isValidate, false);
    }

    /**
     * 更新收款单结转金额：writes the receipt back to its core bills and keeps the part they could not
     * take as its over amount. A hot copy (isHot) writes nothing back; with isValidate an over
     * amount is refused.
     */
    public static void writeBackOp(DynamicObject recBill, WriteBackOperateEnum op, boolean isValidate, boolean isHot) {
        if (recBill == null || isHot) {
            return;
        }
        AbstractWriteBackConsumer consumer = consumerOf(recBill);
        BigDecimal over = WriteBackServiceImpl.getInstance().overAmount(recBill, consumer, true);
        if (isValidate && over.signum() > 0) {
            throw new KDBizException(getWriteBackVad(recBill, op, true));
        }
        WriteBackServiceImpl.getInstance().write(Collections.singletonList(recBill), null, op, consumer, true);
        if (over.compareTo(recBill.getBigDecimal("overamount")) != 0 && EmptyUtil.isNoEmpty(recBill.getPkValue())) {
            recBill.set("overamount", over);
            SaveServiceHelper.update(new DynamicObject[]{recBill});
        }
    }

    /** A consumer reading the rows of the bill's kind (claim bills keep theirs in entryentity). */
    static AbstractWriteBackConsumer consumerOf(DynamicObject bill) {
        boolean claim = "cas_claimbill".equals(bill.getDataEntityType().getName());
        return new AbstractWriteBackConsumer() {
            @Override
            public String getEntryKey() {
                return claim ? "entryentity" : "entry";
            }
        };
    }
}
