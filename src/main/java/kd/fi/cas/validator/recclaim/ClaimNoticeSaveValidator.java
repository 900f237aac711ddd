/*
 * Checks claim notices being saved from bank transaction details before they are created. validate
 * gathers the source detail ids and loads each detail's amounts and confirmation type. It locks
 * debit details under one lock scope and credit details under another, asks which ids are locked
 * by running transactions, and finds details that already have a notice. Each notice built from a
 * transaction detail then gets at most one error. The locks taken are recorded in the two sets
 * given to the constructor, which the caller keeps.
 */
package kd.fi.cas.validator.recclaim;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.ReceredtypeEnum;
import kd.fi.cas.mutex.impl.DataLocker;
import kd.fi.cas.util.EmptyUtil;

public class ClaimNoticeSaveValidator extends AbstractValidator {


    private final Set<String> workbench_pay_successLockKeys;
    private final Set<String> workbench_rec_successLockKeys;

    /**
     * Both sets are held by reference and never replaced, so whatever DataLocker records in them
     * during validate stays visible to whoever built this validator.
     */
    public ClaimNoticeSaveValidator(Set<String> workbench_pay_successLockKeys, Set<String> workbench_rec_successLockKeys) {
        this.workbench_pay_successLockKeys = workbench_pay_successLockKeys;
        this.workbench_rec_successLockKeys = workbench_rec_successLockKeys;
    }


    @Override
    public void validate() {
        // Only notices whose sourcetype is bei_transdetail are checked; when the batch has none,
        // validate returns before any query or lock.
        Set<String> sourceDetails = Arrays.stream(dataEntities).filter(v -> "bei_transdetail".equals(v.getDataEntity().getString("sourcetype")))
                .map(v -> v.getDataEntity().getString("sourceid")).collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(sourceDetails)) {
            return;
        }
        // sourceid is stored as a string but queried as a Long, so each value must parse as a
        // number.
        Set<Long> sourceDetailValues = sourceDetails.stream().map(Long::valueOf).collect(Collectors.toSet());
        //查询所有交易明细
        DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail_cas", "id,debitamount,creditamount,receredtype", new QFilter[]{new QFilter("id", "in", sourceDetailValues)});
        // Keyed by the id as a string so that lookups with the notice's string sourceid match; a
        // detail the query did not return has no entry and yields null below.
        Map<String, String> receredTypeMap = transDetails.stream().collect(Collectors.toMap(v -> String.valueOf(v.get("id")), v -> v.getString("receredtype")));
        //区分 付款和收款明细的ID
        Set<String> debitDetails = transDetails.stream().filter(v -> v.getBigDecimal("debitamount").compareTo(BigDecimal.ZERO) > 0).map(v -> String.valueOf(v.get("id"))).collect(Collectors.toSet());;
        Set<String> creditDetails = transDetails.stream().filter(v -> v.getBigDecimal("creditamount").compareTo(BigDecimal.ZERO) > 0).map(v -> String.valueOf(v.get("id"))).collect(Collectors.toSet());;


        // Shared by both lock calls, so a failure in either group is reported the same way.
        Set<String> failedLockKeys = new HashSet<>(sourceDetails.size());
        //对交易明细加锁，记录加锁失败的明细
        DataLocker dataLocker = new DataLocker();
        if (EmptyUtil.isNoEmpty(debitDetails)) {
            dataLocker.batchLock(debitDetails, workbench_pay_successLockKeys, failedLockKeys, "bei_intelpay", "batchWork_bench");
        }

        if (EmptyUtil.isNoEmpty(creditDetails)) {
            dataLocker.batchLock(creditDetails, workbench_rec_successLockKeys, failedLockKeys, "bei_intelrec", "batchWork_bench");
        }

        //查询交易匹配中的数据
        List<String> lockBusinessIds = new ArrayList<>(sourceDetails.size());
        if (EmptyUtil.isNoEmpty(sourceDetails)) {
            // Ids of details already held by a running transaction, used to refuse details that
            // are in the middle of matching.
            lockBusinessIds = TxCheckUtil.getLocked(new ArrayList<>(sourceDetails));
        }

        //查询是否有存在的通知单
        DynamicObjectCollection existNoticeBills = QueryServiceHelper.query("cas_claimcenterbill", "id,sourceid", new QFilter[]{new QFilter("sourceid", "in", sourceDetails)});
        Set<String> existSourceIds = existNoticeBills.stream().map(o -> String.valueOf(o.get("sourceid"))).collect(Collectors.toSet());

        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject noticeClaim = data.getDataEntity();
            String sourceId = noticeClaim.getString("sourceid");
            String sourceType = noticeClaim.getString("sourcetype");
            // The checks run in order and stop at the first hit. A detail whose type is not
            // Pending, including a missing detail, gets message _1. Otherwise a transaction lock,
            // a failed lock or an existing notice each give message _2. For example, a Pending
            // detail with no transaction lock whose batchLock failed gets _2 from the third
            // branch.
            if ("bei_transdetail".equals(sourceType)) {
                String receredType = receredTypeMap.get(sourceId);
                if (!ReceredtypeEnum.Pending.getValue().equals(receredType)) {
                    String msg = ResManager.loadKDString("确认状态非待确认的数据不能通知认领。", "ClaimNoticeSaveValidator_1", "fi-cas-opplugin");
                    addErrorMessage(data, msg);
                } else if (lockBusinessIds.contains(sourceId)) {
                    String msg = ResManager.loadKDString("该批次交易明细已经在匹配入账处理中，不能通知认领。", "ClaimNoticeSaveValidator_2", "fi-cas-opplugin");
                    addErrorMessage(data, msg);
                } else if (failedLockKeys.contains(sourceId)) {
                    String msg = String.format(ResManager.loadKDString("该批次交易明细已经在匹配入账处理中，不能通知认领。", "ClaimNoticeSaveValidator_2", "fi-cas-opplugin"));
                    addErrorMessage(data, msg);
                } else if (existSourceIds.contains(sourceId)) {
                    String msg = ResManager.loadKDString("该批次交易明细已经在匹配入账处理中，不能通知认领。", "ClaimNoticeSaveValidator_2", "fi-cas-opplugin");
                    addErrorMessage(data, msg);
                }
            }
        }

    }


}
