/*
 * Validates an un-audit of claim bills against the claim notice that each bill names in its
 * claimno. validate first turns the batch's claim numbers into notice ids. It requests a mutex on
 * each notice id and keeps the ids it obtained in lockedClaimCenterIdList. It then loads each
 * notice's bill number and claim status, and checks every claim bill against its own audit state,
 * its handle status, the notice status its claim type needs and, for appeals, pending claim bills
 * on the same notice. The locks are still held when validate returns, so releaseLock must be
 * called afterwards with the same lock group and operation names to free them.
 */
package kd.fi.cas.validator.recclaim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimHandleStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.errorcode.TmcErrorCode;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 认领单反审核校验
 */
public class ClaimBillUnAuditValidator extends AbstractValidator {

    /**
     * Ids, as strings, of the notices whose mutex this validator holds; validate replaces the list
     * on each run and releaseLock empties it.
     */
    private List<String> lockedClaimCenterIdList = new ArrayList<>(10);

    /**
     * Returns the live list rather than a copy, so a caller that changes it also changes what
     * releaseLock frees.
     */
    public List<String> getLockedClaimCenterIdList() {
        return lockedClaimCenterIdList;
    }


    //根据通知单编号查询通知单 ID 集合
    private Set<Long> queryClaimCenterBillIds(Set<String> claimNos) {
        // Matches notices by bill number; a claim number with no notice row adds no id, so the
        // returned set can be smaller than claimNos.
        QFilter billnoQf = new QFilter("billno", "in", claimNos);
        Set<Long> ids = new HashSet<>(claimNos.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryId", "cas_claimcenterbill",
                "id,billno", new QFilter[]{billnoQf}, null)) {
            while (ds.hasNext()) {
                ids.add(ds.next().getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 释放已申请的通知单锁
     */
    public void releaseLock() {
        // Frees every held notice lock in one batch call using a copy of the list, then clears the
        // list so that a second call finds nothing and does nothing.
        List<String> lockclaimCenterIdList = this.getLockedClaimCenterIdList();
        if (EmptyUtil.isNoEmpty(lockclaimCenterIdList) && EmptyUtil.isNoEmpty(lockclaimCenterIdList)) {
            //释放锁
            MutexServiceHelper.batchRelease(new ArrayList<>(lockclaimCenterIdList), "default_netctrl",
                    "cas_claimcenterbill", "unauditclaimbill");
            lockclaimCenterIdList.clear();
        }
    }

    /**
     * Requests all locks in one batch and returns only the ids whose request succeeded; for
     * example, for notices 101 and 102 where 102 is already held elsewhere, the result is ["101"].
     */
    private List<String> acquireLockForClaimCenterBills(Set<Long> claimCenterBillIds) {
        List<String> ids = claimCenterBillIds.stream().map(id -> id.toString()).collect(Collectors.toList());
        Map<String, Boolean> mutexResult = MutexServiceHelper.batchRequest(ids, "default_netctrl",
                "cas_claimcenterbill", "unauditclaimbill");
        List<String> lockClaimCenterIdList = mutexResult.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
        return lockClaimCenterIdList;
    }


    /**
     * Each check below adds its own ErrorLevel.Error message independently, so one claim bill can
     * collect several messages.
     */
    @Override
    public void validate() {
        //按通知单粒度加锁
        Set<String> claimNoSet = Arrays.stream(dataEntities).map(e -> {
            DynamicObject claimData = e.getDataEntity();
            return claimData.getString("claimno");
        }).collect(Collectors.toSet());
        //根据通知单编号查询通知单ID 集合
        Set<Long> claimCenterBillIds = queryClaimCenterBillIds(claimNoSet);
        //为通知单申请锁
        lockedClaimCenterIdList = acquireLockForClaimCenterBills(claimCenterBillIds);


        //判断通知单号是否上锁
        Map<String, String> billNoClaimStatusMap = new HashMap<>(10);
        QFilter billIdQf = new QFilter("id", "in", claimCenterBillIds);
        Map<Long, String> claimCenterBillIdBilNoMap = new HashMap<>(10);

        // Reloads the notices by id to map bill number to claim status and id to bill number; both
        // maps cover only notices that exist.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryClaimCenterBill", "cas_claimcenterbill",
                "id,billno,claimstatus", new QFilter[]{billIdQf}, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                billNoClaimStatusMap.put(row.getString("billno"), row.getString("claimstatus"));
                claimCenterBillIdBilNoMap.put(row.getLong("id"), row.getString("billno"));
            }
        }

        // Turns the held lock ids back into notice bill numbers, so a claim bill passes the lock
        // check only when the lock on its own notice was obtained in this run.
        Set<String> lockClaimNoticeNoSet = lockedClaimCenterIdList.stream().map(Long::parseLong).map(t -> claimCenterBillIdBilNoMap.get(t)).collect(Collectors.toSet());

        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject claimData = data.getDataEntity();
            //判断单据是否为已审核状态
            String billstatus = claimData.getString("billstatus");
            if (!BillStatusEnum.AUDIT.getValue().equals(billstatus)) {
                String msg = ResManager.loadKDString("只有已审核的单据才能执行反审核操作。", "ClaimBillUnSubmitValidator_0", "fi-cas-opplugin");
                addMessage(data, msg, ErrorLevel.Error);
            }
            //判断通知单是否已上锁
            String claimno = claimData.getString("claimno");
            // A claim number with no notice row is reported as not found rather than as locked;
            // its claimstatus then stays null, so the type-specific status checks below also
            // report for it.
            if (!billNoClaimStatusMap.containsKey(claimno)) {
                String msg = ResManager.loadKDString("未找到对应通知单。", "ClaimBillUnSubmitValidator_1", "fi-cas-opplugin");
                addMessage(data, msg, ErrorLevel.Error);
            } else if (!lockClaimNoticeNoSet.contains(claimno)) {
                addErrorMessage(data, new TmcErrorCode().BILL_MUTEX_LOCK_WITH_NUMBER(claimno).getMessage());
            }
            // claimstatus is read from the notice, while claimtype and handlestatus are read from
            // the claim bill itself.
            String claimstatus = billNoClaimStatusMap.get(claimno);
            String claimtype = claimData.getString("claimtype");

            //校验通知单状态，已确认的认领单无法反审核
            String handlestatus = claimData.getString("handlestatus");
            if (StringUtils.equals(handlestatus, ClaimHandleStatusEnum.CLAIMED.getValue())) {
                String msg = ResManager.loadKDString("已确认的认领单无法反审核。", "ClaimBillUnSubmitValidator_4", "fi-cas-opplugin");
                addMessage(data, msg, ErrorLevel.Error);
            }


            //校验通知单状态，若为待认领，部分认领，已认领，则能够反审核
            if (StringUtils.equals(claimtype, ClaimTypeEnum.CLAIM.getValue())
                    && !ClaimStatusEnum.WAIT.getValue().equals(claimstatus)
                    && !ClaimStatusEnum.PART.getValue().equals(claimstatus)
                    && !ClaimStatusEnum.CLAIMED.getValue().equals(claimstatus)) {
                // Reached only for claim type CLAIM when the notice is in none of WAIT, PART or
                // CLAIMED; for example, a CLAIM bill whose notice is in APPEAL status is rejected
                // here.
                String msg = ResManager.loadKDString("认领单状态必须为待认领、部分认领或已认领才可进行反审核。", "ClaimBillUnSubmitValidator_5", "fi-cas-opplugin");
                addMessage(data, msg, ErrorLevel.Error);
            }


            //校验通知单状态，变更单需要通知单已变更成功，才能反审核
            if (StringUtils.equals(claimtype, ClaimTypeEnum.CHANGE.getValue())
                    && !ClaimStatusEnum.CHANGE.getValue().equals(claimstatus)) {
                // A change bill is accepted only when its notice is in CHANGE status.
                String msg = ResManager.loadKDString("变更单无法反审核，因通知单未变更。", "ClaimBillUnSubmitValidator_6", "fi-cas-opplugin");
                addMessage(data, msg, ErrorLevel.Error);
            }

            //校验通知单状态，申诉单、调整单需要通知单状态为申诉中，才能反审核
            if ((StringUtils.equals(claimtype, ClaimTypeEnum.APPEAL.getValue())
                    || StringUtils.equals(claimtype, ClaimTypeEnum.ADJUST.getValue()))
                    && !ClaimStatusEnum.APPEAL.getValue().equals(claimstatus)) {
                // Appeal and adjust bills share one rule: the notice must be in APPEAL status.
                String msg = ResManager.loadKDString("通知单不为“申诉中”，无法反审核申诉单或调整单。", "ClaimBillUnSubmitValidator_7", "fi-cas-opplugin");
                addMessage(data, msg, ErrorLevel.Error);
            }

            //校验申诉单，若同一通知单下存在未确认且单据状态为 H 的认领单，则无法反审核
            if (StringUtils.equals(claimtype, ClaimTypeEnum.APPEAL.getValue())) {
                // Looks for another claim bill on the same notice that is still NOTCLAIM and has
                // bill status H; one query runs for each appeal bill in the batch, and any match
                // blocks the un-audit.
                QFilter qFilter = new QFilter("claimno", "=", claimno);
                qFilter.and(new QFilter("handlestatus", "=", ClaimHandleStatusEnum.NOTCLAIM.getValue())).and(new QFilter("billstatus", "=", "H"));
                boolean exists = QueryServiceHelper.exists("cas_claimbill", new QFilter[]{qFilter});
                if (exists) {
                    String msg = ResManager.loadKDString("申诉正在处理中，无法反审核。如有疑问，请联系认领结果确认人员以进行驳回。", "ClaimBillUnSubmitValidator_8", "fi-cas-opplugin");
                    addMessage(data, msg, ErrorLevel.Error);
                }
            }

        }

    }
}
