/*
 * Runs after receiving bills are deleted without validation, releasing the amounts they locked on
 * drafts. For each bill settled by draft or check, endOperationTransaction builds one
 * DraftLockInfo with a sub-entry per draft, then hands all of them to DraftLockServiceHelper in a
 * single call. If the operation rolls back, rollbackOperation calls rollback on that same helper
 * instance.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 删除（不校验）后释放票据锁定金额
 */
public class ReceivingDeleteWithoutValOp extends AbstractOperationServicePlugIn {

    /**
     * One instance per plugin is shared by endOperationTransaction and rollbackOperation, so
     * rollback goes to the helper that performed the release.
     */
    private DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The draft link and draft info entry fields listed here are the ones read when building
        // the release requests.
        List<String> lst = e.getFieldKeys();
        lst.add("draftbill");
        lst.add("isunclaim");
        lst.add("hotaccount");
        lst.add("receivingtype");
        lst.add("sourcebillid");
        lst.add("sourcebilltype");
        lst.add("settletype");
        lst.add("sourcebilltype");
        lst.add("txt_description");
        lst.add("txt_description_tag");
        lst.add("billno");
        lst.add("cas_draftinfo");
        lst.add("cas_draftinfo.transamount");
        lst.add("cas_draftinfo.draftbilllogid");
        lst.add("cas_draftinfo.draftbillinfo");
        lst.add("draftbillinfo");
        lst.add("draftbilllogid");
        lst.add("transamount");
        lst.add("refunddetailid");
        lst.add("billstatus");
        lst.add("sourcetype");
        lst.add("actrecamt");
        lst.add("isvoucher");
        lst.add("org");
        lst.add("e_receivableamt");
        lst.add("e_actAmt");
        lst.add("e_sourcebillid");
        lst.add("e_sourcebillentryid");
        lst.add("matchflag");
        lst.add("transbillid");
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        List<DraftLockInfo> lockInfoList = new ArrayList<>(10);
        DynamicObject[] recBills = e.getDataEntities();
        for (DynamicObject recBill : recBills) {
            DynamicObject settleType = recBill.getDynamicObject("settletype");
            String sourcebilltype = recBill.getString("sourcebilltype");
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            boolean isFromclaim = "cas_claimcenterbill".equals(sourcebilltype);
            boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            String txt_description = recBill.getString("txt_description");
            // The description is compared with the localized resource text "ReceivRecOp_1"; a
            // match marks an endorsement inside the bill pool.
            boolean isAlloc = ResManager.loadKDString("票据池内背书", "ReceivRecOp_1", "fi-cas-opplugin", new Object[0]).equals(txt_description);
            // Example: a draft-settled bill whose source is cdm_drafttradebill is skipped, and so
            // is a bill settled by any type other than draft or check.
            if (!(typeDraft || checkDraft) || isFromcdm || isAlloc) {
                //非票据或支票结算、来源票据交易单或票据池内背书的不释放金额
                continue;
            }
            DynamicObjectCollection draftbillColl = recBill.getDynamicObjectCollection("draftbill");
            DynamicObjectCollection draftInfoEntrys = recBill.getDynamicObjectCollection("cas_draftinfo");
            if (draftbillColl.size() > 0) {
                // Each row of the draftbill collection holds the draft in fbasedataid, and its id
                // becomes a draft id to release.
                List<Long> draftBillIds = draftbillColl.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                // Maps each draft id to the transamount on the draft info entry; if a draft
                // appears twice, the first row's amount is kept.
                HashMap<Long, BigDecimal> draftIdTranAmountAmountMap = draftInfoEntrys.stream()
                    .collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o1 -> o1.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
                Map<Long, BigDecimal> draftIdAvailableAmountMap = new HashMap<>(draftBillIds.size());
                // Reads the current availableamount of the linked drafts from cdm_draftbillf7;
                // try-with-resources closes the data set even if reading fails.
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cdm_draftbillf7", "id,amount,availableamount", new QFilter[]{new QFilter("id", "in", draftBillIds)}, null)) {
                    while (ds.hasNext()) {
                        Row row = ds.next();
                        draftIdAvailableAmountMap.put(row.getLong("id"), row.getBigDecimal("availableamount"));
                    }
                }
                // Maps each draft id to its draft log id, again keeping the first row on
                // duplicates.
                Map<Long, Long> draftIdLogIdMap = draftInfoEntrys.stream()
                        .collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o1 -> o1.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
                DraftLockInfo draftLockInfo = new DraftLockInfo();
                draftLockInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
                draftLockInfo.setSourceBillType(recBill.getDataEntityType().getName());
                draftLockInfo.setBizBillNo(recBill.getString("billno"));
                draftLockInfo.setSourceBillId(recBill.getLong("id"));
                List<DraftAmountLockSubInfo> subInfoList = new ArrayList<>(8);
                for (Long lockDraftId : draftBillIds) {
                    DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                    draftAmountLockInfo.setBillId(lockDraftId);
                    BigDecimal availableAmount = draftIdAvailableAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdAvailableAmountMap.get(lockDraftId);
                    // Release amount order: transamount if recorded, else the draft's available
                    // amount, else zero. Example: no draft info row and availableamount 500 gives
                    // 500.
                    BigDecimal transAmount = draftIdTranAmountAmountMap.get(lockDraftId) == null ? availableAmount : draftIdTranAmountAmountMap.get(lockDraftId);
                    draftAmountLockInfo.setDealAmount(transAmount);
                    // A draft with no log id gets 0.
                    Long draftLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                    //认领生成且没有票据日志的不释放票据金额
                    if (EmptyUtil.isEmpty(draftLogId) && isFromclaim) {
                        continue;
                    }
                    draftAmountLockInfo.setBillLogId(draftLogId);
                    draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                    draftAmountLockInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
                    subInfoList.add(draftAmountLockInfo);
                }
                // A bill contributes a release request only when at least one draft sub-entry
                // survived the filters.
                if (EmptyUtil.isNoEmpty(subInfoList) && subInfoList.size() > 0) {
                    draftLockInfo.setLockSubInfoList(subInfoList);
                    lockInfoList.add(draftLockInfo);
                }
            }
        }
        // All bills' requests go to the helper in one call, and only when at least one exists.
        if (!CollectionUtils.isEmpty(lockInfoList)) {
            draftLockServiceHelper.releaseOrLockDraft(lockInfoList);
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        // Undoes the helper's release on the instance that performed it.
        draftLockServiceHelper.rollback();
    }

}
