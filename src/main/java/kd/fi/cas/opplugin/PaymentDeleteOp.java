/*
 * Deletes payment bills and undoes their links to other bills, in two phases. Inside the operation
 * transaction, each bill first gets its own per-bill handling. That covers cancelling draws on a
 * draft-trade source, checking hot-account bills against the journal, and dropping the receipt
 * link when drafts exceed the paid amount. After that, source bills are written back along
 * different paths chosen by source type, and letter-of-credit write-back runs last. After the
 * transaction, fee bills that sourced a deleted payment bill are re-pointed to their newest
 * remaining payment bill, in a separate new transaction whose errors are only logged.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.helper.RecClaimBillHelper;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.EntrustHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.PayBillWriteValidator;
import kd.fi.cas.validator.PaymentBillDeleteValidator;
import kd.fi.cas.validator.common.TxLockValidator;

/**
 * 付款单删除
 */
public class PaymentDeleteOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(PaymentDeleteOp.class);

    /**
     * Runs after the delete transaction, so a failure here is caught and logged and never undoes
     * the deletion.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 费用单关联的付款单删除，重新更新费用单的关联付款单字段
        try {
            DynamicObject[] payBills = e.getDataEntities();
            // Maps each deleted payment bill id to its source fee bill id; bills from any other
            // source type are left out, so the map is empty when none came from a fee bill.
            Map<Long, Long> payAndFeeBillMap = Arrays.stream(payBills)
                    .filter(dynamicObject -> dynamicObject.getString("sourcebilltype").equals("cfm_feebill"))
                    .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject.getLong("sourcebillid")));
            updateFeeBillsByPayBills(payAndFeeBillMap);
        } catch (Exception ee) {
            logger.error(ee);
        }
    }

    /**
     * Re-points each fee bill to its newest remaining payment bill. For example, suppose fee bill
     * 10 had payment bills 1 (older), 2 (newer) and 3, and 3 is being deleted. Bill 3 is excluded
     * by the query, group 10 sorts to [2, 1], and paybill becomes 2. A fee bill with no remaining
     * payment bill has no group and is not changed. Nothing is done for an empty or null map.
     */
    private static void updateFeeBillsByPayBills(final Map<Long, Long> payAndFeeBillMap) {
        if(EmptyUtil.isNoEmpty(payAndFeeBillMap)) {
            QFilter payFilter = new QFilter("id", "not in", payAndFeeBillMap.keySet()).and("sourcebillid", "in", payAndFeeBillMap.values());
            DynamicObjectCollection latestPayBills = QueryServiceHelper.query("cas_paybill", "id,sourcebillid,createtime", payFilter.toArray());
            // Groups the remaining payment bills by fee bill id, each group sorted newest
            // createtime first, so index 0 is the one to link.
            Map<Long, List<DynamicObject>> latestPayBillMap = latestPayBills.stream().collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("sourcebillid"), Collectors.collectingAndThen(Collectors.toList(), groups -> groups.stream().sorted(Comparator.comparing((DynamicObject pay) -> pay.getDate("createtime")).reversed()).collect(Collectors.toList()))));

            QFilter feeFilter = new QFilter("id", "in", payAndFeeBillMap.values());
            // Loaded as full business objects, not a plain query, because they are changed and
            // saved back below; only id and paybill are read.
            DynamicObject[] feeBills = BusinessDataServiceHelper.load("cfm_feebill", "id, paybill", feeFilter.toArray());
            List<DynamicObject> updateFeeBills = new ArrayList<>(feeBills.length);

            for (DynamicObject feeBill : feeBills) {
                long feeBillLong = feeBill.getLong("id");
                List<DynamicObject> pays = latestPayBillMap.get(feeBillLong);
                if (EmptyUtil.isNoEmpty(pays)) {
                    feeBill.set("paybill", pays.get(0).getLong("id"));
                    updateFeeBills.add(feeBill);
                }
            }

            // Returns before opening a transaction when no fee bill needs changing.
            if(EmptyUtil.isEmpty(updateFeeBills)) {
                return;
            }

            // requiresNew runs the save in its own transaction. On any failure it is marked for
            // rollback and the error is rethrown to the caller, which logs it.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(updateFeeBills.toArray(new DynamicObject[0]));
                } catch (Throwable e1) {
                    h.markRollback();
                    throw e1;
                }
            }
        }
    }

    /**
     * Order matters here: per-bill handling runs first for every bill. It is followed by
     * claim-center write-back, then the split into generic and pay-schedule write-back, and
     * finally letter-of-credit write-back for all bills.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject info : e.getDataEntities()) {
            doProcess_PaymentDeleteImpl(info);
        }

        // Bills sourced from the claim center are written back as one batch and have claiming
        // cancelled for their source bill ids.
        List<DynamicObject> list = Arrays.stream(e.getDataEntities()).filter(o -> "cas_claimcenterbill".equals(o.getString("sourcebilltype"))).collect(Collectors.toList());
        if (!list.isEmpty()) {
            //sourcebillid
            List<String> strings = list.stream().map(s -> s.getString("sourcebillid")).collect(Collectors.toList());
            RecClaimBillHelper.writeBackByClaimBatch(list.toArray(new DynamicObject[list.size()]), false);
            RecClaimBillHelper.claimCancelAccount(strings.toArray(new String[list.size()]), "cas_claimcenterbill", new String[]{});
        }

        List<DynamicObject> bills = new ArrayList<>(10);
        List<DynamicObject> needPayScheParamBills = new ArrayList<>(10);
        for (DynamicObject info : e.getDataEntities()) {
            // 付款申请单回写
            String sourceBillType = info.getString("sourcebilltype");
            // Payment-apply sourced bills also take the arrival write-back here, besides the
            // pay-schedule write-back chosen just below.
            if ("cas_payapplybill".equals(sourceBillType)) {
                // 是否到款计划回写入口
                PayBillHepler.payApplyBillWriteBackArrival(info, WriteBackOperateEnum.DELETE, PaymentDisposeConsumer.class);
            }

            // These five source types are written back by configuration with pay-schedule
            // parameters; every other bill goes to the generic batch write.
            if ("cas_payapplybill".equals(sourceBillType)
                || "cas_transferapply".equals(sourceBillType)
                || "lc_arrival".equals(sourceBillType)
                || "tm_businessbill".equals(sourceBillType)
                || "fr_glreim_paybill".equals(sourceBillType)) {
                needPayScheParamBills.add(info);
            } else {
                bills.add(info);
            }

            // 付款委托删除时操作委托业务关系表
            EntrustHelper.delEntrustRelation((Long) info.getPkValue(), "cas_paybill");
        }

        // Called even when every bill went to the pay-schedule list, leaving this list empty.
        WriteBackServiceImpl.getInstance().batchWrite(bills, WriteBackOperateEnum.DELETE, PaymentDisposeConsumer.class);

        if(!needPayScheParamBills.isEmpty()) {
            // Parameters are read only when some bill needs them.
            Map<String, Object> paramMap = getPayScheParam();
            WriteBackServiceImpl.getInstance().payBillBatchWriteBackByConfig(needPayScheParamBills.toArray(new DynamicObject[0]), WriteBackOperateEnum.DELETE,
                    new PaymentDisposeConsumer(), paramMap);
        }

        // 信用证回写
        PayBillHepler.writeBackLetterCredit("delete", true, getOption(), e.getDataEntities());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new PaymentBillDeleteValidator());
        e.getValidators().add(new TxLockValidator());
        e.addValidator(new PayBillWriteValidator(WriteBackOperateEnum.DELETEVALIDATE));
    }

    /**
     * Handles one bill before write-back. It writes isdelbydraft and cdm_drafttradebill_ignore
     * into the same option variables map it reads its skip condition from.
     */
    private void doProcess_PaymentDeleteImpl(DynamicObject info) {
        // 如果来源单据是票据交易，就要反写取消抽签
        Map<String, String> param = getOption().getVariables();
        String sourceBillType = info.getString("sourcebilltype");
        Object ignoreValidator = param.get("cdm_drafttradebill_ignore");
        Object dealbypsdValidator = param.get("dealbypsd");
        // Cancels the draw only when the ignore flag is absent and the source is a draft-trade
        // bill.
        if (ignoreValidator == null && "cdm_drafttradebill".equals(sourceBillType)) {
            Long draftTradeBillId = info.getLong("sourcebillid");
            Set<Long> draftTradeBillIdSet = new HashSet<Long>();
            draftTradeBillIdSet.add(draftTradeBillId);
            // The dealbypsd flag is passed as true only when its value prints exactly as "y".
            PayBillHepler.callCancleDraw(draftTradeBillIdSet, dealbypsdValidator != null && "y".equals(dealbypsdValidator.toString()));
            param.put("isdelbydraft", "1");// 若因删除付款单而取消抽签，则标记一个已经取消抽签的变量： isdelbydraft
            param.put("cdm_drafttradebill_ignore", "1");
        }

        String hotAccount = info.getString("hotaccount");
        // Hot-account bills stop after the journal check and skip the draft comparison below.
        if (HotAccountEnum.HOTBILL.getValue().equals(hotAccount)) {
            // 检查日记账是否存在
            RecBillHepler.checkJournal(info);
            return;
        }
        DynamicObjectCollection draftbillColl = info.getDynamicObjectCollection("draftbill");
        BigDecimal actpayamt = info.getBigDecimal("actpayamt");
        if (draftbillColl.size() > 0) {
            //获取关联票据的原币金额
            List<Long> draftBillIds = draftbillColl.stream().filter(v -> v.getDynamicObject("fbasedataid") != null).map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            BigDecimal amount = BigDecimal.ZERO;
            try (final DataSet ds = QueryServiceHelper.queryDataSet("queryDraftBill", "cdm_draftbillf7",
                    "amount", new QFilter[]{new QFilter("id", "in", draftBillIds)}, null)) {
                for (Row row : ds) {
                    amount = amount.add(row.getBigDecimal("amount"));
                }
            }
            // Example: actpayamt 800 with linked drafts of 500 and 500 gives amount 1000, and 800
            // < 1000 removes the link to receipt bills. With actpayamt 1000, nothing is removed.
            if (actpayamt.compareTo(amount) < 0) {

                CasBotpHelper.deleteRation(info.getPkValue(), new String[]{"cas_recbill"});
            }

        }
    }

    /**
     * 获取付款计划回写所需参数
     *
     * @return 回写所需参数map
     */
    private Map<String, Object> getPayScheParam() {
        Map<String, String> param = getOption().getVariables();
        Map<String, Object> paramMap = new HashMap<>(8);
        // Without isPayScheBack the map stays empty. With it, all four keys are copied, and any
        // that are absent are stored as null.
        if(param.containsKey("isPayScheBack")) {
            paramMap.put("isPayScheBack", param.get("isPayScheBack"));
            paramMap.put("payScheOPType", param.get("payScheOPType"));
            paramMap.put("payScheRelease", param.get("payScheRelease"));
            paramMap.put("delPayApplyBillIds", param.get("delPayApplyBillIds"));
        }
        return paramMap;
    }
}
