/*
 * Business write-off of receipt claim notices (cas_claimcenterbill) against the core bills their
 * claim rows name (entryentity: e_corebilltype, e_corebillid, e_corebillentryid, e_actamt; rows
 * with e_billstatus true no longer count). Instead of a receipt, the confirmed notice itself is
 * written back to those core bills as received, as cas_writebackconfig configures for the core
 * bill type and cas_claimcenterbill; a notice counts there as received while it is confirmed
 * (claimstatus SURE) and takes up nothing otherwise.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.AbstractWriteBackConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimStatusEnum;

public class ClaimWriteOffHelper {

    private ClaimWriteOffHelper() {
    }

    /** Whether the notice is a receipt notice whose valid rows name core bills to write off. */
    public static boolean isWriteOffClaimCenterBill(DynamicObject notice) {
        String businessType = notice.getString("businesstype");
        return (BusinessTypeEnum.REC.getValue().equals(businessType) || BusinessTypeEnum.RECTICKET.getValue().equals(businessType))
                && !coreRows(notice).isEmpty();
    }

    /**
     * 认领申请校验: before a confirmation, the notice may not take up more of its core bills than they
     * still have open.
     */
    public static void claimCenterCampOn(DynamicObject notice) {
        if (!isWriteOffClaimCenterBill(notice)) {
            return;
        }
        BigDecimal over = WriteBackServiceImpl.getInstance().overAmount(notice, CONSUMER, true);
        if (over.signum() > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("认领通知单%s的金额比其核心单据的未结算金额多%s。", "ClaimWriteOffHelper_0", "fi-cas-business"),
                    notice.getString("billno"), over.stripTrailingZeros().toPlainString()));
        }
    }

    /** 业务核销: the confirmed notices are written back to their core bills as received. */
    public static void claimCenterWriteOff(Collection<DynamicObject> notices) {
        WriteBackServiceImpl.getInstance().write(new ArrayList<>(notices), null, WriteBackOperateEnum.RECEIVE, CONSUMER, true);
    }

    /**
     * 核销取消校验: the write-off of the notice can be undone only while every core bill it names is
     * still there.
     */
    public static boolean claimCenterCancelVerify(DynamicObject notice) {
        for (DynamicObject row : coreRows(notice)) {
            if (!QueryServiceHelper.exists(row.getString("e_corebilltype"), row.getLong("e_corebillid"))) {
                return false;
            }
        }
        return true;
    }

    private static List<DynamicObject> coreRows(DynamicObject notice) {
        return notice.getDynamicObjectCollection("entryentity").stream()
                .filter(row -> !row.getBoolean("e_billstatus") && !row.getString("e_corebilltype").trim().isEmpty()
                        && row.getLong("e_corebillid") != 0L)
                .collect(Collectors.toList());
    }

    /** A notice's rows; received while the notice is confirmed. */
    private static final AbstractWriteBackConsumer CONSUMER = new AbstractWriteBackConsumer() {
        @Override
        public String getEntryKey() {
            return "entryentity";
        }

        @Override
        public boolean isFinished(DynamicObject bill, WriteBackOperateEnum op, boolean inBatch) {
            return ClaimStatusEnum.SURE.getValue().equals(bill.getString("claimstatus"));
        }

        @Override
        public boolean isReleased(DynamicObject bill, WriteBackOperateEnum op, boolean inBatch) {
            return !isFinished(bill, op, inBatch);
        }
    };
}
