/*
 * Checks receipt bills on save against the drafts they reference. For each bill that has drafts,
 * it first rejects the bill when another live, positive, draft-settled receipt bill already
 * references one of the same drafts. This check applies only to draft-settled receipt bills that
 * do not come from hot-account handling or from the draft trade bill. It then requires the actual
 * received amount to equal two parts added together: the amounts already dealt through draft logs
 * named in the detail rows, and the current available amount of the remaining drafts. The first
 * failing check skips the second, so each bill gets at most one error.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.util.EmptyUtil;

public class RecDraftSaveValidator extends AbstractValidator {

    /**
     * Settlement type codes counted as draft settlement; the same list classifies the current bill
     * and filters the conflicting bills in the query.
     */
    private static final  List<String> draftTypeSet = Arrays.asList("5", "6", "1", "2");

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            //实收本币
            BigDecimal recAmount = info.getBigDecimal("actrecamt");
            //票据明细
            DynamicObjectCollection draftInfoEntrys = info.getDynamicObjectCollection("cas_draftinfo");

            DynamicObjectCollection draftBillColl = (DynamicObjectCollection) info.get("draftbill");
            // A bill with no selected drafts gets neither check, so it is never rejected here.
            if (EmptyUtil.isEmpty(draftBillColl)) {
                continue;
            }
            //票据ID集合
            List<Long> draftBillIdList = draftBillColl.stream().map(i -> i.getLong("fbasedataid.id")).collect(Collectors.toList());
            //是否不符合票据结算方式校验 true为不符合，跳过校验
            boolean isNotDraftType = juadgeIsNotDraftType(info);
            //是否符合票据热账处理
            boolean isHotCount = BigDecimal.ZERO.compareTo(recAmount) > 0;
            //是否是下游单据
            String sourcebilltype = info.getString("sourcebilltype");
            boolean isFromCasRec = "cas_recbill".equals(sourcebilltype);
            boolean isFromTradeBill = "cdm_drafttradebill".equals(sourcebilltype);
            //是否是收款单经热账推送下游
            boolean isFromHotAccountPush = false;
            // Only a non-negative bill whose source is a receipt bill looks up that source. It
            // counts as a hot-account push when the source's actrecamt is below zero.
            if (isFromCasRec && !isHotCount) {
                long sourceId = info.getLong("sourcebillid");
                isFromHotAccountPush = QueryServiceHelper.exists("cas_recbill",
                        new QFilter[]{new QFilter("id", "=", sourceId), new QFilter("actrecamt", "<", BigDecimal.ZERO)});
            }
            //只要不符合票据热账处理都需要校验
            // 热账处理单据可以关联票据，或者下游单据推送过来所生成的单据也可以关联票据。来源单据为热账处理的单据，相同票据是可以多次关联的
            boolean isNotHotAccount = !isHotCount || !isFromCasRec;
            //判断单据类型  收款单类型唯一 不存在单据类型被更改
            String name = info.getDynamicObjectType().getName();
            final boolean isRecBill = "cas_recbill".equals(name);

            // 非票据结算方式、来源于收款单经热账处理推送下游单据、来源于票据交易直接新增
            // 均不校验票据否已经被选择
            if (!isNotDraftType && isNotHotAccount && !isFromHotAccountPush && isRecBill && !isFromTradeBill) {
                //票据已被非作废且非已退单的收款单关联则无法保存
                QFilter filter = new QFilter("draftbill.fbasedataid.id", "in", draftBillIdList);
                // Excludes the bill being saved, so re-saving a bill does not clash with its own
                // stored drafts.
                QFilter filterId = new QFilter("id", "!=", info.getLong("id"));
                // Conflicting bills with DEAD or CHARGEBANK status are ignored.
                Set<String> statusSet = new HashSet<>(6);
                statusSet.add(BillStatusEnum.DEAD.getValue());
                statusSet.add(BillStatusEnum.CHARGEBANK.getValue());
                filter.and("billstatus", "not in", statusSet);
                Set<String> notNeedJuadgeSet = new HashSet<>(6);
                notNeedJuadgeSet.add("cdm_drafttradebill");
                notNeedJuadgeSet.add("cas_claimcenterbill");
                // Bills sourced from the draft trade bill or the claim center never count as
                // conflicts.
                filter.and("sourcebilltype", "not in", notNeedJuadgeSet);
                //仅校验实收本币大于0的收款单
                filter.and("actrecamt", ">", BigDecimal.ZERO);
                //仅校验结算方式为票据结算方式的收款单
                filter.and("settletype.settlementtype", "in", draftTypeSet);
                // The query yields one row per matching draft entry, so the error below names only
                // the first draft found.
                DynamicObjectCollection cas_recbills = QueryServiceHelper.query("cas_recbill", "draftbill.fbasedataid.id as draftid,draftbill.fbasedataid.billno as draftname",
                        new QFilter[]{filter, filterId});
                if (EmptyUtil.isNoEmpty(cas_recbills)) {
                    List<String> draftnameSet = cas_recbills.stream().map(bill -> bill.getString("draftname")).collect(Collectors.toList());
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("票据“%s”已经被其他非作废且非已退单的收款单关联。", "RecBillSelectDraftEdit_0_1", "fi-cas-opplugin", new Object[]{draftnameSet.get(0)}));
                    // Skips the amount check so the bill carries a single error.
                    continue;
                }
            }
            //汇总票据明细中已有交易记录的处理金额
            List<Long> logIdList = new ArrayList<>(10);
            BigDecimal totalDealAmount = BigDecimal.ZERO;
            List<Long> saveLogIdList = new ArrayList<>(10);
            // Detail rows that carry a draft log id take their amount from the log rather than
            // from the draft's live available amount.
            draftInfoEntrys.stream().filter(v -> !EmptyUtil.isEmpty(v.getLong("draftbilllogid")))
                    .forEach(v -> logIdList.add(v.getLong("draftbilllogid")));
            if (!EmptyUtil.isEmpty(logIdList)) {
                QFilter qFilter = new QFilter("id", "in", logIdList);
                DynamicObject[] draftBillLogs = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,draftid,dealamount", qFilter.toArray());
                // Adds up dealamount for every log whose draftid matches a selected draft. For
                // example, with drafts 11 and 12 and one log for 11 with dealamount 300, the total
                // is 300 and saveLogIdList is [11], so only 12 is left for the available-amount
                // query.
                for (long daftBillId : draftBillIdList) {
                    for (DynamicObject draftBillLog : draftBillLogs) {
                        if (daftBillId == draftBillLog.getLong("draftid")) {
                            totalDealAmount = totalDealAmount.add(draftBillLog.getBigDecimal("dealamount"));
                            saveLogIdList.add(daftBillId);
                        }
                    }
                }
            }
            //不需要处理已有明细记录的票据
            draftBillIdList.removeAll(saveLogIdList);
            //票据可用金额
            BigDecimal billAmount = BigDecimal.ZERO;
            // Reads availableamount only for drafts that have no log in the detail rows.
            String sql = "cdm_payandrecdraft_f7";
            DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), sql, "availableamount",
                    new QFilter[]{new QFilter("id", "in", draftBillIdList)}, null);
            // The finally block closes the DataSet even when reading a row fails.
            try {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    billAmount = billAmount.add(row.getBigDecimal("availableamount"));
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
            String fromRecClaim = getOption().getVariableValue("fromRecClaim", "false");
            boolean isFromclaim = "cas_claimcenterbill".equals(sourcebilltype);
            // For example, with recAmount 1000, a log amount of 300 and an available amount of 700
            // for the other draft, billAmount is 1000 and the bill passes. Any other sum fails
            // unless an exemption below applies.
            billAmount = billAmount.add(totalDealAmount);
            // The whole check is skipped when the fromRecClaim option is "true". A mismatch is
            // also tolerated for claim-center sources, and for draft-trade sources whose
            // settlement type is not a draft type.
            if (recAmount.compareTo(billAmount) != 0 && !"true".equals(fromRecClaim)) {
                if(isFromclaim){
                    continue;
                }
                if(isFromTradeBill && isNotDraftType){
                    continue;
                }
                this.addErrorMessage(dataEntity, ResManager.loadKDString("票据可用金额合计需与收款单金额相同。", "RecBillSelectDraftEdit_0", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
    /**
     * Returns true only when settletype is set and its code is not in draftTypeSet. A missing
     * settletype yields false, so such a bill is treated as draft-settled.
     */
    private boolean juadgeIsNotDraftType(DynamicObject info){
        //是否不符合票据结算方式校验 true为不符合，跳过校验
        boolean isNotDraft = false;
        DynamicObject settleType = info.getDynamicObject("settletype");
        if(EmptyUtil.isNoEmpty(settleType)){
            String settlementtype = settleType.getString("settlementtype");
            isNotDraft = !draftTypeSet.contains(settlementtype);
        }
        return isNotDraft;
    }
}
