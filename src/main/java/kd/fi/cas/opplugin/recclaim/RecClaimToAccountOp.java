/*
 * Confirms receipt-claim notices (cas_claimcenterbill) and brings their claim bills, generated
 * receipt bills (cas_recbill) and downstream records in line with the confirmation.
 * beginOperationTransaction first locks and reloads the notices and splits them into whole-notice
 * and partial confirmations. It then updates notice and claim statuses and fee splits in memory
 * and sorts existing receipt bills into ones to delete, ones to reverse with a red bill, and ones
 * to pass to a receipt info-change save. After that it pushes new bills, runs business write-off
 * and saves everything. The instance lists filled during that phase (cancelled, blue/red, voucher
 * and conversion bills) are read later by endOperationTransaction and
 * afterExecuteOperationTransaction, and nothing in the class clears them between runs. Locks taken
 * at the start are released in onReturnOperation or rollbackOperation.
 */
package kd.fi.cas.opplugin.recclaim;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.ClaimWriteOffHelper;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.helper.RecClaimBillHelper;
import kd.fi.cas.business.opservice.helper.RecSaleServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimHandleStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.enums.ConvertRuleIdEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.mutex.impl.DataLocker;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.recclaim.RecClaimToAccountValidator;

/**
 * 收款认领申请 -确认到账
 */
public class RecClaimToAccountOp extends AbstractOperationServicePlugIn {

    /**
     * Used to note receipt bills skipped while releasing draft amounts and to record voucher or
     * auto-settle failures after the transaction; those failures are logged rather than thrown.
     */
    private final static Log logger = LogFactory.getLog(RecClaimToAccountOp.class);
    /**
     * 作废到红冲的实收单
     */
    private List<DynamicObject> cancelRecBillList = new ArrayList<>(10);
    /**
     * 全额有效到红冲的实收单
     */
    private List<DynamicObject> blueRecBillList = new ArrayList<>(10);
    /**
     * 全额有效到红冲实收单一一对应
     */
    private Map<Object, DynamicObject> blueRedMap = new HashMap<>(10);
    /**
     * 作废到存草稿的实收单
     */
    private List<DynamicObject> delRecBillList = new ArrayList<>(10);
    /**
     * 作废到生成凭证的实收单
     */
    private List<DynamicObject> newDelRecBillList = new ArrayList<>(10);
    /**
     * 转换为暂挂账
     */
    private List<DynamicObject> recBilHotList = new ArrayList<>(10);

    /**
     * 业务锁成功的认领单Id集合
     */
    private Set<String> successLockKeys = new HashSet<>(10);

    /**
     * Adds to the framework's field list the header, entry and pay-entry fields that the later
     * phases read from the selected notices. Several keys, such as billno, sourceid and org, are
     * added more than once.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        List<String> lst = args.getFieldKeys();
        lst.add("billno");
        lst.add("claimstatus");
        lst.add("e_handlestatus");
        lst.add("businesstype");
        lst.add("sourceid");
        lst.add("entryentity");
        //剩余未认领
        lst.add("reamount");
        lst.add("claimedamount");
        lst.add("billno");
        lst.add("currency");
        lst.add("bizdate");
        lst.add("recpaytype");
        lst.add("paymenttype");
        lst.add("recpayer");
        lst.add("confirmuser");
        lst.add("fee");
        lst.add("org");
        lst.add("isaddfee");
        lst.add("sourcetype");
        lst.add("payamount");
        lst.add("inneraccount");
        lst.add("sourceid");
        lst.add("margeid");
        // Bulk-adds the properties that EntityPropertyHelper reports for the entryentity and
        // payentity collections of cas_claimcenterbill, covering entry fields that the list does
        // not name one by one.
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimcenterbill", "entryentity"));
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimcenterbill", "payentity"));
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
        lst.add("entryentity.e_corebilltype");
        lst.add("entryentity.e_corebillid");
        lst.add("entryentity.e_corebillno");
        lst.add("entryentity.e_corebillentryid");
        lst.add("entryentity.e_receivableamt");
        lst.add("entryentity.e_billstatus");
        lst.add("reamount");
        lst.add("unclaimamount");
        lst.add("partconfirm");
        lst.add("partconfirmflag");
        lst.add("confirmedamount");
        lst.add("confirmamount");
        lst.add("unconfirmamount");
        lst.add("e_recorg");
        lst.add("tradedetailno");
    }

    /**
     * Adds RecClaimToAccountValidator on top of whatever the base class registers, so the
     * confirm-specific checks run before the transaction phases.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new RecClaimToAccountValidator());
    }


    /**
     * 单据在事务外进行数据校验 处理
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Runs ClaimWriteOffHelper.claimCenterCampOn on each selected notice before the
        // transaction opens, and therefore before any lock is taken in beginOperationTransaction.
        super.beforeExecuteOperationTransaction(e);
        for (DynamicObject info : e.getDataEntities()) {
            // 认领申请校验
            ClaimWriteOffHelper.claimCenterCampOn(info);
        }
    }

    /**
     * Does all in-transaction work in a fixed order. It locks and reloads the notices, classifies
     * them, edits notices and claims while collecting bills into lists, and recomputes the header
     * type. It then calls pushpayment, the info-change save, the draft release, the delete,
     * pushandsave, write-off, the saves, transaction-detail write-back and finally one push per
     * partially confirmed notice. Each checked step throws KDBizException with the first reported
     * message, which ends the operation.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 本次请求参数
        OperateOption option = this.getOption();
        // 收款认领申请单是否部分确认
        String partConfirmStr = option.getVariableValue("claimPartConfirm", "0");
        // 选中分录对应认领单编号集合
        Set<String> selectedClaimNoSet = Arrays.stream(option.getVariableValue("selectedClaimNoList", "")
                .split(",")).collect(Collectors.toSet());
        // Splitting an empty option value yields a set holding one empty string. Removing it makes
        // the set truly empty when nothing was selected, so "" gives {} while "C1,C2" gives {C1,
        // C2}, and the emptiness test on the next line means what it says.
        selectedClaimNoSet.remove("");
        // Selection-driven partial confirmation applies only when claimPartConfirm is "1" and at
        // least one claim number was passed. Otherwise partial notices are confirmed by the claim
        // numbers that RecClaimHelper.getPushClaimNoSet returns.
        boolean partConfirm = StringUtils.equals(partConfirmStr, "1") && EmptyUtil.isNoEmpty(selectedClaimNoSet);
        // 本次操作涉及到的收款认领申请Id集合
        List<Object> claimIdList = Arrays.stream(e.getDataEntities()).map(item -> item.getPkValue()).collect(Collectors.toList());
        // 本次操作涉及到的收款认领申请组织Id
        List<Long> orgIdList = Arrays.stream(e.getDataEntities()).map(item -> item.getDynamicObject("org").getLong("id")).distinct().collect(Collectors.toList());
        // 是否允许部分确认，获取参数
        Map<String, Object> claimPartConfirmParamMap = SystemParameterHelper.getSystemParamsByOrgIds(orgIdList, "claimpartconfirm");
        // 本次确认认领申请 加锁
        Set<String> ids = claimIdList.stream().map(String::valueOf).collect(Collectors.toSet());
        // Locks are keyed by notice id under the cas_claimcenterbill / claim_account pair.
        // batchLock fills successLockKeys, the instance field that the return and rollback
        // callbacks release, and the local failedLockKeys.
        DataLocker dataLocker = new DataLocker();
        Set<String> failedLockKeys = new HashSet<>(ids.size());
        if (EmptyUtil.isNoEmpty(ids)) {
            dataLocker.batchLock(ids, this.successLockKeys, failedLockKeys, "cas_claimcenterbill",
                    "claim_account");
        }
        if (EmptyUtil.isNoEmpty(failedLockKeys)) {
            // Notices whose lock failed are dropped, so they are not reloaded, edited or pushed in
            // this run. Ids are compared as strings because the lock keys were built with
            // String.valueOf.
            claimIdList = claimIdList.stream().filter(id -> !failedLockKeys.contains(id.toString())).collect(Collectors.toList());
        }
        // 加载涉及到的收款认领申请单集合
        DynamicObject[] claimNoticeDts = BusinessDataServiceHelper.load(claimIdList.toArray(),
                MetadataServiceHelper.getDataEntityType("cas_claimcenterbill"));
        // The notices are reloaded from the database rather than taken from the event.
        // claimNoticeMap and both groups below hold the same reloaded objects, so edits made
        // through either view land on what is saved at the end.
        Map<Object, DynamicObject> claimNoticeMap = Arrays.stream(claimNoticeDts).collect(Collectors.toMap(item -> item.getPkValue(), Function.identity()));
        // Any notice whose business type is not REC is confirmed whole. A REC notice not yet
        // flagged partconfirmflag is also confirmed whole when its org's claimpartconfirm
        // parameter is off, or when unclaimamount is zero, RecClaimHelper.isOneRec is true and
        // isOneRecAndDiffOrg(data, false) is false. Every other REC notice goes to partConfirm.
        // Example: with the parameter on, unclaimamount 0 and the two helper tests passing, the
        // notice is confirmed whole; the same notice with unclaimamount 200 goes to partConfirm.
        Map<String, List<DynamicObject>> partNoticeClaimGroupMap = Arrays.stream(claimNoticeDts).collect(Collectors.groupingBy(data -> {
            // 收款认领是否符合部分确认逻辑
            if (!StringUtils.equals(data.getString("businesstype"), BusinessTypeEnum.REC.getValue())) {
                return "confirm";
            }
            // 收款认领申请所属组织是否启用了收款认领申请参数
            Object config = claimPartConfirmParamMap.get(data.getDynamicObject("org").getLong("id") + "");
            // 获取 收款认领剩余未认领金额
            BigDecimal unClaimAmount = data.getBigDecimal("unclaimamount");
            // 是否部分确认标记
            boolean partConfirmFlag = data.getBoolean("partconfirmflag");
            // 未部分确认时，参数未启用或已全部认领且只生成了一条同组织收款单的按单确认，其余走部分确认
            if (!partConfirmFlag && (!SystemParameterHelper.getBoolean(config) || (BigDecimal.ZERO.compareTo(unClaimAmount) == 0 && RecClaimHelper.isOneRec(data) && !RecClaimHelper.isOneRecAndDiffOrg(data, false)))) {
                return "confirm";
            }
            return "partConfirm";
        }));
        //获取所有认领单 相关日志
        QFilter filter = new QFilter("sourcetype", "=",
                "cas_claimcenterbill").and(new QFilter("sourceid", "in",
                claimIdList.stream().map(String::valueOf).collect(Collectors.toList())));
        // Loads every claim bill sourced from these notices, oldest audit first, with only the
        // fields the loops edit. claimGroupMap keys them by sourceid as a string, so lookups use
        // the notice pk's toString().
        DynamicObject[] claimDts = BusinessDataServiceHelper.load("cas_claimbill",
                "id,sourceid,tradetime,creator,inneraccount,claimtype,handlestatus,billstatus,currency,reamount,claimedamount,unclaimamount,bizdate,billno,recpaytype,paymenttype,recpayer,cprofitcenter,fee,claimstatus,entryentity.e_fee,entryentity.e_actamt", new QFilter[]{filter}, " auditdate asc ");
        Map<String, List<DynamicObject>> claimGroupMap = Arrays.stream(claimDts)
                .collect(Collectors.groupingBy(item -> item.getString("sourceid")));

        //根据认领单获取到相应的实收单
        QFilter qFilter = new QFilter("sourcebilltype", "=",
                "cas_claimcenterbill").and(new QFilter("sourcebillid", "in", claimIdList))
                .and(new QFilter("hotaccount", "=", " "))
                .and(new QFilter("billstatus", "!=", BillStatusEnum.CHARGEBANK.getValue()));
        List<Object> recBillIdList = new ArrayList<>();
        // Collects the ids of receipt bills generated from these notices whose hotaccount is a
        // single space and whose status is not CHARGEBANK. Only these bills are considered for
        // deletion, reversal or info change below.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_recbill",
                "id", new QFilter[]{qFilter}, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                recBillIdList.add(row.getLong("id"));
            }
        }
        DynamicObject[] recBillDts = BusinessDataServiceHelper.load(recBillIdList.toArray(),
                MetadataServiceHelper.getDataEntityType("cas_recbill"));
        // Groups receipt bills by the notice they came from. The whole-notice loop reads this map
        // with get, which gives null for a notice without bills; the partial loop uses
        // getOrDefault, which gives an empty list.
        Map<Object, List<DynamicObject>> recBillGroupMap = Arrays.stream(recBillDts).collect(Collectors.groupingBy(item -> item.get("sourcebillid")));
        // Looks up the default, enabled payment and receiving bill types with biztype 110. They
        // are used only when a confirmed notice's valid entries carry more than one payment or
        // receiving type.
        QFilter billTypeFilter = new QFilter("biztype", "=", "110").and(new QFilter("default", "=", "1")).and(new QFilter("enable", "=", "1"));
        DynamicObject paymentBillType = BusinessDataServiceHelper.loadSingleFromCache("cas_paymentbilltype", "id,biztype,ispartpayment", new QFilter[]{billTypeFilter});
        DynamicObject receivingBillType = BusinessDataServiceHelper.loadSingleFromCache("cas_receivingbilltype", "id,biztype,ispartreceivable", new QFilter[]{billTypeFilter});

        // Holds the cs113 parameter value for each org. Where it equals "2", paid receipt bills go
        // to the info-change save instead of being reversed, unless the notice is red-virtual or,
        // on the partial path, is a partly confirmed appeal.
        Map<String, Object> pushMap = SystemParameterHelper.getSystemParamsByOrgIds(orgIdList, "cs113");

        // Maps each notice pk to the id list that dealPayBillMent receives for the bei_transdetail
        // source case.
        HashMap<Object, List<Object>> allChildNoticeBatchBill = RecClaimHelper.getAllChildNoticeBatchBill(claimNoticeDts);
        List<DynamicObject> claimList = new ArrayList<>(10);
        // Holds the notices to run pushandsave on. It is a HashSet so that the info-change and
        // write-off branches can take a notice back out after it was added.
        HashSet<DynamicObject> needPushRecClaimBill = new HashSet<>(10);
        // 有核心单据关联且需业务核销的认领申请执行核销
        HashSet<DynamicObject> needWriteOffRecClaimBill = new HashSet<>(10);
        // Collects the paid receipt bills that are kept and sent to recinfochgsave rather than
        // reversed.
        List<DynamicObject> recBilChangeList = new ArrayList<>(10);
        List<DynamicObject> claimNoticeAllList = new ArrayList<>(10);
        // Collects the notices with a non-zero payamount. They go through pushpayment and skip all
        // receipt-bill handling.
        List<DynamicObject> needPushCasPayList = new ArrayList<>(10);
        // Collects the receipt bills whose transaction details are written back after the saves.
        Set<DynamicObject> writeBackTransDetailRecSet = new HashSet<>(16);

        Map<String, Map<String, Object>> sysParamsMap = SystemParameterHelper.getSystemParamsByOrgIds(orgIdList);
        // Maps a notice id to either the pk of the settlement type of a red-virtual saved receipt
        // or the marker virtualSetType. Each pair becomes an option variable of pushandsave.
        Map<Long, String> unclaimIdMap = new HashMap<>(claimIdList.size());
        List<DynamicObject> claimNoticeList = partNoticeClaimGroupMap.getOrDefault("confirm", new ArrayList<>(0));
        for (DynamicObject info1 : claimNoticeList) {
            BigDecimal payAmount = info1.getBigDecimal("payamount");
            DynamicObject recPayType = info1.getDynamicObject("recpaytype");
            //修改认领申请单内容 --按单确认
            //查询该申请单关联认领单
            DynamicObject info = claimNoticeMap.get(info1.getPkValue());
            // Holds the status before this confirmation. The later checks for WAIT, PART, CLAIMED,
            // APPEAL and CHANGE depend on it, so it has to be read before claimstatus becomes
            // SURE.
            String oldclaimstatus = info.getString("claimstatus");
            info.set("claimstatus", ClaimStatusEnum.SURE.getValue());
            info.set("confirmuser", RequestContext.get().getCurrUserId());
            info.set("confirmdate", new Date());
            info.set("chargereason", null);
            if (recPayType != null && EmptyUtil.isNoEmpty(recPayType)) {
                info.set("recpaytype", recPayType);
            }
            // A non-zero payamount marks a payment-side confirmation. The notice's pay entries and
            // claims are marked, the notice is queued for pushpayment, and the loop continues, so
            // fee spreading, receipt bills and write-off checks never apply to it.
            if (payAmount.compareTo(BigDecimal.ZERO) != 0) {
                DynamicObjectCollection entrys = info.getDynamicObjectCollection("payentity");
                //加上 认领状态

                entrys.forEach(entry -> {
                    entry.set("e_payhandlestatus", ClaimHandleStatusEnum.CLAIMED.getValue());

                });
                List<DynamicObject> claimPayList = claimGroupMap.get(info.getPkValue().toString());
                if (claimPayList != null && claimPayList.size() > 0) {
                    for (DynamicObject claim : claimPayList) {
                        claim.set("claimstatus", ClaimStatusEnum.SURE.getValue());
                    }
                    claimList.addAll(claimPayList);
                }
                claimNoticeAllList.add(info);
                needPushCasPayList.add(info);

                // 更新收款认领申请部分确认标识，动态计算已认领金额，未认领金额，默认未部分确认
                RecClaimHelper.calPartConfirmClaimNoticeInfo(info);
                continue;
            }
            // On the receipt side every entry is marked claimed, but e_confirmed becomes true only
            // on entries whose e_billstatus is false, so entries flagged invalid stay unconfirmed.
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            //加上 认领状态
            entrys.forEach(entry -> {
                entry.set("e_handlestatus", ClaimHandleStatusEnum.CLAIMED.getValue());
                entry.set("e_confirmed", !entry.getBoolean("e_billstatus"));

            });


            Boolean isaddfee = info.getBoolean("isaddfee");
            BigDecimal allfee = info.getBigDecimal("fee");
            Map<Long, BigDecimal[]> updateFeeClaimNo = new HashMap<>(entrys.size());

            DynamicObjectCollection entrysTemp = null;
            // Fees are spread only when isaddfee is set and entries exist. The valid entries are
            // sorted by id ascending, so the spreading order does not depend on load order.
            if (isaddfee && EmptyUtil.isNoEmpty(entrys)) {
                entrysTemp = entrys.stream().filter(dy -> !dy.getBoolean("e_billstatus")).collect(Collectors.toCollection(DynamicObjectCollection::new));
                entrysTemp.sort((dy1, dy2) -> (dy1.getLong("id") - dy2.getLong("id")) > 0 ? 1 : -1);
                DynamicObject currency = info.getDynamicObject("currency");

                DynamicObject entry = null;
                // 已分摊的手续费合计，默认0
                BigDecimal totolfee = BigDecimal.ZERO;
                // Sums the receivable amounts of the valid entries; this total is the denominator
                // of every fee share.
                BigDecimal totolamt = entrysTemp.stream().map(dy -> dy.getBigDecimal("e_receivableamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                int maxIndex = 0;
                BigDecimal maxAmount = BigDecimal.ZERO;
                // Finds the entry with the largest receivable amount. The test is strictly
                // greater, so the first of equal maxima wins: 40, 60, 60 picks index 1.
                for (int i = 0; i < entrysTemp.size(); i++) {
                    // 找出应收金额最大的分录，由其承担分摊尾差
                    entry = entrysTemp.get(i);
                    if (entry.getBigDecimal("e_receivableamt").compareTo(maxAmount) > 0) {
                        maxIndex = i;
                        maxAmount = entry.getBigDecimal("e_receivableamt");
                    }
                }
                // All other entries take their rounded-down share first and add it to totolfee.
                // The largest entry comes last and takes allfee minus that total, so the shares
                // always add up to allfee. Example at precision 2: a fee of 10.00 on 100, 200 and
                // 300 gives 1.66 and 3.33 (total 4.99), and the 300 entry takes 5.01.
                for (int i = 0; i < entrysTemp.size(); i++) {
                    if (maxIndex != i) {
                        totolfee = calculateFee(allfee, updateFeeClaimNo, entrysTemp, currency, totolfee, totolamt, i, false);
                    }
                }
                // The returned total is ignored because no entry follows the largest one.
                calculateFee(allfee, updateFeeClaimNo, entrysTemp, currency, totolfee, totolamt, maxIndex, true);
            }

            //更新收款认领申请单部分确认字段，动态计算认领金额，部分确认标识
            RecClaimHelper.calPartConfirmClaimNoticeInfo(info);
            List<DynamicObject> claimRecList = claimGroupMap.get(info.getPkValue().toString());
            DynamicObjectCollection dycoll = null;
            // For each claim of the notice, a claim that is still NOTCLAIM and AUDIT becomes
            // CLAIMED. An appeal or change claim also copies its receipt fields onto the notice,
            // and with several such claims the last in auditdate order wins. Every claim then
            // becomes SURE, and its entries take the fee and actual amount computed for the notice
            // entry whose e_sourceentryid equals the claim entry id.
            for (DynamicObject claim : claimRecList) {
                //申诉 带 所有
                if (StringUtils.equals(ClaimHandleStatusEnum.NOTCLAIM.getValue(), claim.getString("handlestatus"))
                        && StringUtils.equals(claim.getString("billstatus"), BillStatusEnum.AUDIT.getValue())) {
                    claim.set("handlestatus", ClaimHandleStatusEnum.CLAIMED.getValue());
                    //申诉或变更时，将认领单的收付信息带回申请单
                    if (StringUtils.equals(claim.getString("claimtype"), ClaimTypeEnum.APPEAL.getValue())
                            || StringUtils.equals(claim.getString("claimtype"), ClaimTypeEnum.CHANGE.getValue())) {
                        info.set("recpaytype", claim.get("recpaytype"));
                        info.set("paymenttype", claim.get("paymenttype"));
                        info.set("recpayer", claim.get("recpayer"));
                        info.set("bizdate", claim.get("bizdate"));
                        info.set("inneraccount", claim.get("inneraccount"));
                        info.set("cprofitcenter", claim.get("cprofitcenter"));
                    }
                }
                claim.set("claimstatus", ClaimStatusEnum.SURE.getValue());
                dycoll = claim.getDynamicObjectCollection("entryentity");
                for (DynamicObject dy : dycoll) {
                    if (updateFeeClaimNo.containsKey(dy.getLong("id"))) {
                        dy.set("e_fee", updateFeeClaimNo.get(dy.getLong("id"))[0]);
                        dy.set("e_actamt", updateFeeClaimNo.get(dy.getLong("id"))[1]);
                    }
                }
            }
            //如果原认领状态为 变更
            if (StringUtils.equals(oldclaimstatus, ClaimStatusEnum.CHANGE.getValue())) {
                // For a notice that was in CHANGE status, the notice fields, which the loop above
                // may just have refreshed from appeal or change claims, are copied onto its
                // audited ordinary claims. This must run after that loop.
                for (DynamicObject claim : claimRecList) {
                    //变更  带 所有
                    if (StringUtils.equals(claim.getString("claimtype"), ClaimTypeEnum.CLAIM.getValue())
                            && StringUtils.equals(claim.getString("billstatus"), BillStatusEnum.AUDIT.getValue())) {
                        claim.set("recpaytype", info.get("recpaytype"));
                        claim.set("paymenttype", info.get("paymenttype"));
                        claim.set("recpayer", info.get("recpayer"));
                        claim.set("bizdate", info.get("bizdate"));
                        claim.set("inneraccount", info.get("inneraccount"));
                        claim.set("cprofitcenter", info.get("cprofitcenter"));

                    }
                }
            }


            claimList.addAll(claimRecList);
            //查询出收款编号对应的生成的收款单
            List<DynamicObject> recBills = recBillGroupMap.get(info.getPkValue());
            String orgIdStr = info.getDynamicObject("org").getString("id");
            // Reads the cs113 value for this notice's org. The notice is then added to
            // needPushRecClaimBill by default and removed again if a paid receipt goes to info
            // change or the notice is written off.
            String changeType = (String) pushMap.get(orgIdStr);
            //单据确认 业务  如果是变更和申诉直接走生成收款单的逻辑
            needPushRecClaimBill.add(info);

            if (!CasHelper.isEmpty(recBills)) {
                //获取本次确认的收款认领申请 生成的收款单

                for (DynamicObject recBill : recBills) {
                    // A receipt still in SAVE status is deleted later and replaced by the push. A
                    // notice leaving WAIT, PART or CLAIMED with isunclaim set has that flag
                    // cleared.
                    if (BillStatusEnum.SAVE.getValue().equals(recBill.getString("billstatus"))) {
                        if (info.getBoolean("isunclaim") && (ClaimStatusEnum.WAIT.getValue().equals(oldclaimstatus) || ClaimStatusEnum.PART.getValue().equals(oldclaimstatus) || ClaimStatusEnum.CLAIMED.getValue().equals(oldclaimstatus))) {
                            info.set("isunclaim", false);
                        }
                        delRecBillList.add(recBill);
                        // For an appeal or change on a red-virtual saved receipt, the receipt's
                        // settlement type pk is recorded so that pushandsave receives it, and the
                        // notice is flagged red-virtual.
                        if ((ClaimStatusEnum.APPEAL.getValue().equals(oldclaimstatus) || ClaimStatusEnum.CHANGE.getValue().equals(oldclaimstatus)) && recBill.getBoolean("redvirtual")) {
                            Long oldSetPk = DynamicObjectHelper.getPk(recBill, "settletype");
                            unclaimIdMap.put(info.getLong("id"), String.valueOf(oldSetPk));
                            info.set("redvirtual", true);
                        }
                        //如果是暂存 非 申诉或 变更 单据认领 推 收款单- 保存 ； 变更 或申诉 不执行任何操作
                    } else if (!"2".equals(changeType) || info.getBoolean("redvirtual")) {

                        // A receipt that is not saved is reversed when cs113 is not "2" or the
                        // notice is red-virtual. dealPayBillMent acts only on PAY-status bills,
                        // but every bill of this branch is added to recBilHotList for the
                        // conversion that runs after the transaction.
                        Map<String, Object> sysParams = sysParamsMap.get(orgIdStr);
                        List<Object> transIdList = allChildNoticeBatchBill.get(info.getPkValue());
                        dealPayBillMent(recBill, info, transIdList, sysParams);
                        recBilHotList.add(recBill);
                        //收款单流程
                        if (BillStatusEnum.PAY.getValue().equals(recBill.getString("billstatus"))) {
                            //不认领业务 需要 存原结算方式
                            Boolean redVirtrual = (Boolean) sysParams.getOrDefault("reclaim_redvirtual", false);
                            // Red-virtual applies when the org's reclaim_redvirtual parameter is
                            // on and the receipt was unclaimed, or when the notice is already
                            // red-virtual. The virtualSetType marker replaces any settlement-type
                            // pk recorded earlier for the same notice.
                            if ((redVirtrual && recBill.getBoolean("isunclaim")) || info.getBoolean("redvirtual")) {
                                unclaimIdMap.put(info.getLong("id"), "virtualSetType");
                                info.set("redvirtual", true);
                            }
                        }

                    } else {
                        // Otherwise the paid receipt is kept and sent to the info-change save, and
                        // the notice is not pushed again.
                        recBilChangeList.add(recBill);
                        needPushRecClaimBill.remove(info);
                    }

                    // When cs113 is "2", only SAVE receipts have their transaction details written
                    // back. Otherwise every receipt of the notice is included.
                    if (BillStatusEnum.SAVE.getValue().equals(recBill.getString("billstatus")) || !"2".equals(changeType)) {
                        RecClaimHelper.addWriteBackTransDetailRec(writeBackTransDetailRecSet, recBill);
                    }
                }

            }
            // Added to the save list whether or not the notice had receipt bills.
            claimNoticeAllList.add(info);


            //是否执行核销
            boolean isWriteOff = ClaimWriteOffHelper.isWriteOffClaimCenterBill(info);
            List<String> coreBillTypes = info.getDynamicObjectCollection("entryentity")
                    .stream()
                    .map(t -> t.getString("e_corebilltype"))
                    .collect(Collectors.toList());

            if (isWriteOff && !coreBillTypes.isEmpty()) {
                DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("cas_corebill_setting", "isbizwriteoff",
                        new QFilter[]{new QFilter("biztype", "=", "cas_claimbill"), new QFilter("number", "=", coreBillTypes.get(0))});
                if (null != setting && setting.getBoolean("isbizwriteoff")) {
                    needWriteOffRecClaimBill.add(info);
                    needPushRecClaimBill.remove(info);
                }
            }


        }


        // 跟据部分确认的收款认领申请单重新生成部分确认的收款单
        Set<DynamicObject> partConfirmNeedPushRecClaimBill = new HashSet<>(8);
        // Takes the notices classified as partConfirm; when that group is absent, the whole block
        // is skipped.
        List<DynamicObject> partConfirmClaimNoticeList = partNoticeClaimGroupMap.getOrDefault("partConfirm", new ArrayList<>(0));
        // 认领申请部分确认执行
        Map<Object, Set<String>> noticeIdAndPartClaimNoMap = new HashMap<>(16);
        if (EmptyUtil.isNoEmpty(partConfirmClaimNoticeList)) {
            for (DynamicObject info : partConfirmClaimNoticeList) {
                // 是否需要推单
                boolean needPushFlag = true;
                // 未确认或无效的认领单编号集合
                Set<String> unConfirmedOrNotValidClaimNoSet;
                List<DynamicObject> recBills = recBillGroupMap.getOrDefault(info.getPkValue(), new ArrayList<>(0));

                String orgIdStr = info.getDynamicObject("org").getString("id");
                DynamicObject recPayType = info.getDynamicObject("recpaytype");
                //记录原有申请单的认领状态 用于后继删除收款单  如果是不认领 加上冗余后去掉
                String oldClaimStatus = info.getString("claimstatus");
                // 点击部分确认，计算出本次认领的认领单编号集合
                Set<String> validClaimNoSet = RecClaimHelper.getPushClaimNoSet(recBills, info, selectedClaimNoSet);
                // Holds the claim numbers whose receipts should be pushed for this notice. They
                // are kept per notice so that the final push selects only those entries.
                noticeIdAndPartClaimNoMap.put(info.getPkValue(), validClaimNoSet);
                info.set("confirmuser", RequestContext.get().getCurrUserId());
                info.set("confirmdate", new Date());
                info.set("chargereason", null);
                if (EmptyUtil.isNoEmpty(recPayType)) {
                    info.set("recpaytype", recPayType);
                }
                DynamicObjectCollection entries = info.getDynamicObjectCollection("entryentity");
                // Computed before the entries are marked below, so it reflects the state before
                // this confirmation. For a CHANGE notice it holds change-type entries not yet
                // confirmed plus invalid entries; otherwise it holds any unconfirmed or invalid
                // entry. Existing receipts of these entries may be deleted or reversed.
                if (StringUtils.equals(oldClaimStatus, ClaimStatusEnum.CHANGE.getValue())) {
                    unConfirmedOrNotValidClaimNoSet = entries.stream()
                            .filter(entry -> (StringUtils.equals(entry.getString("e_claimtype"), ClaimTypeEnum.CHANGE.getValue()) && !entry.getBoolean("e_confirmed")) || entry.getBoolean("e_billstatus"))
                            .map(entry -> entry.getString("e_claimbill"))
                            .collect(Collectors.toSet());
                } else {
                    unConfirmedOrNotValidClaimNoSet = entries.stream().filter(entry -> !entry.getBoolean("e_confirmed") || entry.getBoolean("e_billstatus"))
                            .map(entry -> entry.getString("e_claimbill")).collect(Collectors.toSet());
                }
                //加上 认领状态
                entries.forEach(entry -> {
                    // Entries become claimed and confirmed by the caller's selection in selection
                    // mode, or by validClaimNoSet otherwise. All other entries keep their flags.
                    if (partConfirm) {
                        if (selectedClaimNoSet.contains(entry.getString("e_claimbill"))) {
                            entry.set("e_handlestatus", ClaimHandleStatusEnum.CLAIMED.getValue());
                            entry.set("e_confirmed", true);
                        }
                    } else {
                        if (validClaimNoSet.contains(entry.getString("e_claimbill"))) {
                            entry.set("e_handlestatus", ClaimHandleStatusEnum.CLAIMED.getValue());
                            entry.set("e_confirmed", true);
                        }
                    }
                });

                boolean isAddFee = info.getBoolean("isaddfee");
                DynamicObject currency = info.getDynamicObject("currency");
                Map<Long, BigDecimal[]> updateFeeClaimNo = new HashMap<>(entries.size());
                // Unlike the whole-notice path, fees are spread over the valid entries in their
                // current order, and the last entry takes the remainder. Example at precision 2: a
                // fee of 10.00 over 300, 100 and 200 gives 5.00 and 1.66, and the last entry takes
                // 3.34.
                if (isAddFee && EmptyUtil.isNoEmpty(entries)) {
                    DynamicObjectCollection validEntries = entries.stream().filter(dy -> !dy.getBoolean("e_billstatus"))
                            .collect(Collectors.toCollection(DynamicObjectCollection::new));
                    BigDecimal allFee = info.getBigDecimal("fee");
                    //有效分录应收金额合计
                    BigDecimal totalAmt = validEntries.stream().map(dy -> dy.getBigDecimal("e_receivableamt"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal totalFee = BigDecimal.ZERO;
                    for (int i = 0; i < validEntries.size(); i++) {
                        DynamicObject validEntry = validEntries.get(i);
                        //手续费
                        BigDecimal tempFee = validEntry.getBigDecimal("e_fee");
                        //金额 * 手续费/总金额
                        BigDecimal receivableAmount = validEntry.getBigDecimal("e_receivableamt");
                        BigDecimal fee = receivableAmount.multiply(allFee)
                                .divide(totalAmt, currency.getInt("amtprecision"), RoundingMode.DOWN);
                        if (i == validEntries.size() - 1) {
                            fee = allFee.subtract(totalFee);
                        } else {
                            totalFee = totalFee.add(fee);
                        }
                        validEntry.set("e_fee", fee);
                        // The actual amount first gets back the fee that was on the entry and then
                        // loses the new share, so an actamt of 96 with an old fee of 4 and a new
                        // share of 5 becomes 95.
                        BigDecimal actAmt = validEntry.getBigDecimal("e_actamt").add(tempFee).subtract(fee);
                        validEntry.set("e_actamt", actAmt);
                        BigDecimal[] fees = {fee, actAmt};
                        // Keyed by the entry's e_sourceentryid, so the claim loop below can match
                        // claim entries by their own id.
                        updateFeeClaimNo.put(validEntry.getLong("e_sourceentryid"), fees);
                    }
                }
                // 更新收款认领申请单部分确认标识，计算认领金额，部分确认标识，是否有效认领标识（禁用、删除、已推收款）
                RecClaimHelper.processClaimNoticeInfo(info);
                // 动态计算是否部分确认
                RecClaimHelper.processPartConfirmFlag(info, true);

                // Gives an empty list instead of null when the notice has no claims.
                List<DynamicObject> claimRecList = claimGroupMap.getOrDefault(info.getPkValue().toString(), new ArrayList<>(0));
                for (DynamicObject claim : claimRecList) {
                    DynamicObjectCollection dycoll;
                    String claimBillNo = claim.getString("billno");
                    if (StringUtils.equals(ClaimHandleStatusEnum.NOTCLAIM.getValue(), claim.getString("handlestatus"))
                            && StringUtils.equals(claim.getString("billstatus"), BillStatusEnum.AUDIT.getValue())) {
                        // Only audited NOTCLAIM claims whose number is selected (in selection
                        // mode) or is in validClaimNoSet become CLAIMED. Appeal and change claims
                        // still copy their fields onto the notice even when they are not selected.
                        if (partConfirm) {
                            if (selectedClaimNoSet.contains(claimBillNo)) {
                                claim.set("handlestatus", ClaimHandleStatusEnum.CLAIMED.getValue());
                            }
                        } else {
                            if (validClaimNoSet.contains(claimBillNo)) {
                                claim.set("handlestatus", ClaimHandleStatusEnum.CLAIMED.getValue());
                            }
                        }
                        //申诉或变更时，将认领单的收付信息带回申请单
                        if (StringUtils.equals(claim.getString("claimtype"), ClaimTypeEnum.APPEAL.getValue())
                                || StringUtils.equals(claim.getString("claimtype"), ClaimTypeEnum.CHANGE.getValue())) {
                            info.set("recpaytype", claim.get("recpaytype"));
                            info.set("paymenttype", claim.get("paymenttype"));
                            info.set("recpayer", claim.get("recpayer"));
                            info.set("bizdate", claim.get("bizdate"));
                            info.set("inneraccount", claim.get("inneraccount"));
                            info.set("cprofitcenter", claim.get("cprofitcenter"));
                        }
                    }
                    // Claims copy the notice's claimstatus as the helpers above left it, not a
                    // fixed SURE.
                    claim.set("claimstatus", info.getString("claimstatus"));
                    dycoll = claim.getDynamicObjectCollection("entryentity");
                    for (DynamicObject dy : dycoll) {
                        if (updateFeeClaimNo.containsKey(dy.getLong("id"))) {
                            dy.set("e_fee", updateFeeClaimNo.get(dy.getLong("id"))[0]);
                            dy.set("e_actamt", updateFeeClaimNo.get(dy.getLong("id"))[1]);
                        }
                    }
                }
                //如果原认领状态为 变更
                if (StringUtils.equals(oldClaimStatus, ClaimStatusEnum.CHANGE.getValue())) {
                    // Same CHANGE copy as on the whole-notice path; it must follow the claim loop
                    // above.
                    for (DynamicObject claim : claimRecList) {
                        //变更  带 所有
                        if (StringUtils.equals(claim.getString("claimtype"), ClaimTypeEnum.CLAIM.getValue()) && StringUtils.equals(claim.getString("billstatus"), BillStatusEnum.AUDIT.getValue())) {
                            claim.set("recpaytype", info.get("recpaytype"));
                            claim.set("paymenttype", info.get("paymenttype"));
                            claim.set("recpayer", info.get("recpayer"));
                            claim.set("bizdate", info.get("bizdate"));
                            claim.set("inneraccount", info.get("inneraccount"));
                            claim.set("cprofitcenter", info.get("cprofitcenter"));
                        }
                    }
                }
                claimList.addAll(claimRecList);
                //单据确认 业务
                String changeType = (String) pushMap.get(info.getDynamicObject("org").getString("id"));
                // Holds the receipt ids already handled for this notice. An unclaimed receipt can
                // match several entries, and this set keeps it from being deleted or reversed
                // twice.
                Set<Long> recIds = new HashSet<>();
                for (DynamicObject claimRecInfoEntry : entries) {

                    long claimRecInfoEntryId = claimRecInfoEntry.getLong("id");
                    // In selection mode an entry qualifies when its claim number was selected or
                    // it is invalid. Otherwise it qualifies when it was in the
                    // unconfirmed-or-invalid set computed earlier.
                    if ((partConfirm ? selectedClaimNoSet.contains(claimRecInfoEntry.getString("e_claimbill")) || claimRecInfoEntry.getBoolean("e_billstatus") : unConfirmedOrNotValidClaimNoSet.contains(claimRecInfoEntry.getString("e_claimbill")))) {

                        if (claimRecInfoEntry.getBoolean("e_billstatus")) {
                            // Invalid entries are set back to unconfirmed even if the marking
                            // above confirmed them.
                            claimRecInfoEntry.set("e_confirmed", false);
                        }
                        // An unclaimed receipt of an unclaimed notice whose hotaccount is empty or
                        // a single space matches any entry. Other receipts match when one of their
                        // entries has e_sourcebillentryid equal to this entry's id. The result is
                        // null when the notice has no receipts.
                        List<DynamicObject> relaRecList = EmptyUtil.isNoEmpty(recBills) ? recBills.stream().filter(recBill -> {
                            DynamicObjectCollection recEntries = recBill.getDynamicObjectCollection("entry");
                            if (info.getBoolean("isunclaim") && recBill.getBoolean("isunclaim")) {
                                String hotAccount = recBill.getString("hotaccount");
                                if (EmptyUtil.isEmpty(hotAccount) || StringUtils.equals(hotAccount, " ")) {
                                    return true;
                                }
                            }
                            if (EmptyUtil.isNoEmpty(recEntries)) {
                                return recEntries.stream().anyMatch(recEntry -> recEntry.getLong("e_sourcebillentryid") == claimRecInfoEntryId);
                            }
                            return false;
                        }).collect(Collectors.toList()) : null;

                        if (EmptyUtil.isNoEmpty(relaRecList)) {
                            for (DynamicObject relaRec : relaRecList) {
                                boolean isUnClaim = relaRec.getBoolean("isunclaim");
                                BigDecimal recActAmount = relaRec.getBigDecimal("actrecamt");
                                // An unclaimed receipt is left alone while the notice's
                                // unconfirmed amount still covers it. With unconfirmamount 500, a
                                // receipt with actrecamt 300 is kept and one with actrecamt 600 is
                                // not.
                                boolean notDeleteRec = isUnClaim && info.getBigDecimal("unconfirmamount").compareTo(recActAmount) >= 0;

                                //暂挂账不认领一单关联多个申请单,此处对不认领生成的收款单做过滤，避免重复
                                if (recIds.contains(relaRec.getLong("id"))) {
                                    continue;
                                }
                                recIds.add(relaRec.getLong("id"));

                                if (!notDeleteRec) {
                                    if (BillStatusEnum.SAVE.getValue().equals(relaRec.getString("billstatus"))) {
                                        // delRecBillList is an instance list that other notices
                                        // also fill, so the id check stops the same saved receipt
                                        // from being queued twice.
                                        boolean exist = EmptyUtil.isNoEmpty(delRecBillList) && delRecBillList.stream().anyMatch(dy -> dy.getLong("id") == relaRec.getLong("id"));
                                        if (!exist) {
                                            delRecBillList.add(relaRec);
                                        }
                                    } else {
                                        boolean partConfirmFlag = info.getBoolean("partconfirmflag");
                                        // A paid receipt is reversed when the notice is partly
                                        // confirmed and was under appeal, or when cs113 is not
                                        // "2". Otherwise it goes to info change and the notice is
                                        // not pushed.
                                        if ((partConfirmFlag && StringUtils.equals(oldClaimStatus, ClaimStatusEnum.APPEAL.getValue())) || !"2".equals(changeType)) {
                                            // 认领申请部分确认流程和生成收款单流程
                                            List<Object> transIdList = allChildNoticeBatchBill.get(info.getPkValue());
                                            dealPayBillMent(relaRec, info, transIdList, sysParamsMap.get(orgIdStr));
                                            recBilHotList.add(relaRec);
                                        } else {
                                            recBilChangeList.add(relaRec);
                                            needPushFlag = false;
                                        }
                                    }
                                    if (info.getBoolean("isunclaim") && (ClaimStatusEnum.WAIT.getValue().equals(oldClaimStatus) || ClaimStatusEnum.PART.getValue().equals(oldClaimStatus) || ClaimStatusEnum.CLAIMED.getValue().equals(oldClaimStatus))) {
                                        info.set("isunclaim", false);
                                    }
                                    // Receipts kept because the unconfirmed amount covers them
                                    // never reach this write-back.
                                    RecClaimHelper.addWriteBackTransDetailRec(writeBackTransDetailRecSet, relaRec);
                                }
                            }
                        }
                    }
                }
                claimNoticeAllList.add(info);

                //是否执行核销
                boolean isWriteOff = ClaimWriteOffHelper.isWriteOffClaimCenterBill(info);
                List<String> coreBillTypes = info.getDynamicObjectCollection("entryentity")
                        .stream()
                        .map(t -> t.getString("e_corebilltype"))
                        .collect(Collectors.toList());
                // Same write-off rule as on the whole-notice path. Here it clears needPushFlag,
                // because the notice has not yet been added to a push set.
                if (isWriteOff && !coreBillTypes.isEmpty()) {
                    DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("cas_corebill_setting", "isbizwriteoff",
                            new QFilter[]{new QFilter("biztype", "=", "cas_claimbill"), new QFilter("number", "=", coreBillTypes.get(0))});
                    if (null != setting && setting.getBoolean("isbizwriteoff")) {
                        needWriteOffRecClaimBill.add(info);
                        needPushFlag = false;
                    }
                }

                // Added only when no receipt went to info change and no write-off applies.
                if (needPushFlag) {
                    partConfirmNeedPushRecClaimBill.add(info);
                }

            }
        }
        // 所有确认的认领申请单
        for (DynamicObject claimNotice : claimNoticeAllList) {
            // For every confirmed notice the header type is recomputed from its valid entries. No
            // type clears it, one distinct type is copied, and several types switch to the default
            // bill type with the multi flag set; when no default exists, only the flag is cleared
            // and the header keeps its value. This runs after both loops, so it overrides the
            // recpaytype set or copied from claims there.
            String businessType = claimNotice.getString("businesstype");
            if (StringUtils.equals(businessType, BusinessTypeEnum.PAY.getValue())) {
                DynamicObjectCollection payEntries = claimNotice.getDynamicObjectCollection("payentity");
                Set<DynamicObject> paymentTypeSet = payEntries.stream()
                        .filter(item -> !item.getBoolean("e_paybillstatus"))
                        .map(item -> item.getDynamicObject("e_paymenttype"))
                        .collect(Collectors.toSet());
                if (paymentTypeSet.size() == 0) {
                    claimNotice.set("multipaymenttype", false);
                    claimNotice.set("paytype", null);
                } else if (paymentTypeSet.size() == 1) {
                    claimNotice.set("multipaymenttype", false);
                    claimNotice.set("paytype", paymentTypeSet.iterator().next());
                } else {
                    if (EmptyUtil.isNoEmpty(paymentBillType)) {
                        claimNotice.set("multipaymenttype", true);
                        claimNotice.set("paytype", paymentBillType);
                    } else {
                        claimNotice.set("multipaymenttype", false);
                    }
                }
            } else {
                DynamicObjectCollection recEntries = claimNotice.getDynamicObjectCollection("entryentity");
                Set<DynamicObject> recTypeSet = recEntries.stream()
                        .filter(item -> !item.getBoolean("e_billstatus"))
                        .map(item -> item.getDynamicObject("e_receivingtype"))
                        .collect(Collectors.toSet());
                if (recTypeSet.size() == 0) {
                    claimNotice.set("multireceivingtype", false);
                    claimNotice.set("recpaytype", null);
                } else if (recTypeSet.size() == 1) {
                    claimNotice.set("multireceivingtype", false);
                    claimNotice.set("recpaytype", recTypeSet.iterator().next());
                } else {
                    if (EmptyUtil.isNoEmpty(receivingBillType)) {
                        claimNotice.set("multireceivingtype", true);
                        claimNotice.set("recpaytype", receivingBillType);
                    } else {
                        claimNotice.set("multireceivingtype", false);
                    }
                }
            }

        }

        if (!needPushCasPayList.isEmpty()) {
            // Payment-side notices are pushed first. A failure that carries error info throws its
            // first message; a failure without any error info is passed over.
            OperationResult executeOperate = OperateServiceHelper.executeOperate("pushpayment", "cas_claimcenterbill", needPushCasPayList.toArray(new DynamicObject[0]), OperateOption.create());
            if (!executeOperate.isSuccess() && !executeOperate.getAllErrorInfo().isEmpty()) {
                throw new KDBizException(executeOperate.getAllErrorInfo().get(0).getMessage());
            }
        }

        // Runs even when the list is empty.
        dealChangeType(recBilChangeList);
        // 释放待删除收款单占用的票据金额
        releseLock();

        // Saved receipts are deleted without validation after releseLock has read their draft
        // data. The result of the delete is not checked.
        OperateServiceHelper.execOperate("deletenotvalidate", "cas_recbill",
                delRecBillList.toArray(new DynamicObject[0]), OperateOption.create());

        //保存认领申请单
        if (needPushRecClaimBill.size() > 0) {
            // pushandsave receives confirm=pushandsave. When any notice was marked in
            // unclaimIdMap, it also receives unclaim=true and one variable per notice id holding a
            // settlement-type pk or virtualSetType.
            OperateOption create = OperateOption.create();
            create.setVariableValue("confirm", "pushandsave");
            if (!unclaimIdMap.isEmpty()) {
                create.setVariableValue("unclaim", "true");
                for (Map.Entry<Long, String> mapEntry : unclaimIdMap.entrySet()) {
                    create.setVariableValue(String.valueOf(mapEntry.getKey()), mapEntry.getValue());
                }
            }
            OperationResult executeOperate = OperateServiceHelper.executeOperate("pushandsave", "cas_claimcenterbill", needPushRecClaimBill.toArray(new DynamicObject[0]), create);
            // Throws the first error or validation message when the push fails with one.
            if (!executeOperate.isSuccess() && executeOperate.getAllErrorOrValidateInfo().size() > 0) {
                throw new KDBizException(executeOperate.getAllErrorOrValidateInfo().get(0).getMessage());
            }
        }

        // 批量认领收款单生成完成后再执行核销
        if (!needWriteOffRecClaimBill.isEmpty()) {
            // These notices were taken out of needPushRecClaimBill, so the pushandsave above did
            // not push them; they are written off after it instead.
            ClaimWriteOffHelper.claimCenterWriteOff(needWriteOffRecClaimBill);
        }

        // Notices are saved before claims; both lists hold the reloaded objects edited above.
        SaveServiceHelper.save(claimNoticeAllList.toArray(new DynamicObject[0]));
        if (!claimList.isEmpty()) {
            SaveServiceHelper.save(claimList.toArray(new DynamicObject[0]));
        }

        if (EmptyUtil.isNoEmpty(writeBackTransDetailRecSet)) {
            // Writes back the transaction details of the receipts gathered above, passing false.
            RecClaimBillHelper.writeBackTransDetail(writeBackTransDetailRecSet.toArray(new DynamicObject[0]), false);
        }

        // 部分确认修改收款认领申请了单一推单
        if (EmptyUtil.isNoEmpty(partConfirmNeedPushRecClaimBill)) {
            // For each partly confirmed notice, collects the valid entries whose claim numbers
            // were chosen for that notice, skipping notices without any. Each notice is then
            // pushed alone through RULE_CLAIM_TO_REC_COORDINATION from entryentity to cas_recbill.
            Map<Object, Set<Object>> partConfirmPushMap = new HashMap<>(16);
            partConfirmNeedPushRecClaimBill.forEach(claimNotice -> {
                DynamicObjectCollection entries = claimNotice.getDynamicObjectCollection("entryentity");
                // 判断上述生成收款单符合推单条件的单据，并筛选此单据部分确认的分录
                Set<String> partClaimNoSet = noticeIdAndPartClaimNoMap.getOrDefault(claimNotice.getPkValue(), new HashSet<>(0));
                Set<Object> entryIdSet = entries.stream().filter(entry -> !entry.getBoolean("e_billstatus"))
                        .filter(entry -> partClaimNoSet.contains(entry.getString("e_claimbill")))
                        .map(DataEntityBase::getPkValue)
                        .collect(Collectors.toSet());
                if (EmptyUtil.isNoEmpty(entryIdSet)) {
                    partConfirmPushMap.put(claimNotice.getPkValue(), entryIdSet);
                }
            });
            // 逐单推单更新收款认领申请
            if (partConfirmPushMap.size() > 0) {
                partConfirmPushMap.forEach((k, v) -> {
                    Map<Object, Set<Object>> pushParamMap = new HashMap<>(16);
                    pushParamMap.put(k, v);
                    ConvertOperationResult pushResult = CasBotpHelper.pushAndSave(ConvertRuleIdEnum.RULE_CLAIM_TO_REC_COORDINATION.getRuleId(), pushParamMap, "cas_claimcenterbill", "entryentity", "cas_recbill");
                    // A push counts as failed when it is unsuccessful, creates no target bill, or
                    // returns any bill report. The message comes from the result or, if that is
                    // empty, from the reports' fail messages joined by line separators, and only a
                    // non-empty message is thrown.
                    if (!pushResult.isSuccess() || EmptyUtil.isEmpty(pushResult.getTargetBillIds()) || EmptyUtil.isNoEmpty((Object) pushResult.getBillReports())) {
                        String message = pushResult.getMessage();
                        if (EmptyUtil.isEmpty(message) && EmptyUtil.isNoEmpty((Object) pushResult.getBillReports())) {
                            List<String> errorMsgList = pushResult.getBillReports().stream().map(SourceBillReport::getFailMessage).collect(Collectors.toList());
                            if (EmptyUtil.isNoEmpty(errorMsgList)) {
                                message = String.join(System.lineSeparator(), errorMsgList);
                            }
                        }
                        if (EmptyUtil.isNoEmpty(message)) {
                            throw new KDBizException(message);
                        }
                    }
                });
            }
        }
    }

    /**
     * Gives entry i its share, allfee × receivable ÷ totolamt rounded down to the currency's
     * amtprecision, or, when isMax, whatever is left after totolfee. It rewrites e_fee and
     * e_actamt, records both under e_sourceentryid and returns the running total, which stays
     * unchanged when isMax. Example: allfee 9 with a receivable of 50 out of 150 at precision 2
     * gives 3.00.
     */
    private BigDecimal calculateFee(BigDecimal allfee, Map<Long, BigDecimal[]> updateFeeClaimNo,
                                    DynamicObjectCollection entrysTemp, DynamicObject currency,
                                    BigDecimal totolfee, BigDecimal totolamt, int i, boolean isMax) {
        DynamicObject entry = entrysTemp.get(i);
        BigDecimal tempFee = entry.getBigDecimal("e_fee");
        BigDecimal fee = entry.getBigDecimal("e_receivableamt");
        fee = fee.multiply(allfee).divide(totolamt, currency.getInt("amtprecision"), RoundingMode.DOWN);
        if (isMax) {
            fee = allfee.subtract(totolfee);
        } else {
            totolfee = totolfee.add(fee);
        }
        entry.set("e_fee", fee);
        BigDecimal actamt = entry.getBigDecimal("e_actamt").add(tempFee).subtract(fee);
        entry.set("e_actamt", actamt);
        BigDecimal[] fees = {fee, actamt};
        updateFeeClaimNo.put(entry.getLong("e_sourceentryid"), fees);
        return totolfee;
    }

    /**
     * 删除收款单时释放票据占用金额，非票据结算、来源于票据交易或票据池内背书的单据不处理
     */

    private void releseLock() {
        // Builds one DraftLockInfo per deleted receipt and releases all of them in a single
        // releaseOrLockDraft call.
        List<DraftLockInfo> lockInfoList = new ArrayList<>(10);
        for (DynamicObject recBill : delRecBillList) {
            DynamicObject settleType = recBill.getDynamicObject("settletype");
            String sourcebilltype = recBill.getString("sourcebilltype");
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            boolean isFromclaim = "cas_claimcenterbill".equals(sourcebilltype);
            boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            String txt_description = recBill.getString("txt_description");
            boolean isAlloc = ResManager.loadKDString("票据池内背书", "ReceivRecOp_1", "fi-cas-opplugin", new Object[0]).equals(txt_description);
            // Skips receipts whose settlement type is neither draft nor check, receipts sourced
            // from cdm_drafttradebill, and receipts whose description equals the localized
            // pool-endorsement text.
            if ((!typeDraft && !checkDraft) || isFromcdm || isAlloc) {
                logger.info("is not draftType or is from cdm {}", recBill.getString("billno"));
                continue;
            }
            //更新票据可用余额
            DynamicObjectCollection draftbillColl = recBill.getDynamicObjectCollection("draftbill");
            DynamicObjectCollection draftInfoEntrys = recBill.getDynamicObjectCollection("cas_draftinfo");
            // Only receipts that have draft bills in draftbill are handled.
            if (draftbillColl.size() > 0) {
                List<Long> draftBillIds = draftbillColl.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                // Takes the transfer amount per draft id from cas_draftinfo; when a draft id
                // repeats, the first row wins.
                HashMap<Long, BigDecimal> draftIdTranAmountAmountMap = draftInfoEntrys.stream().collect(
                        Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o1 -> o1.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
                Map<Long, BigDecimal> draftIdAvailableAmountMap = new HashMap<>(draftBillIds.size());
                // Reads the current available amount of each draft; it becomes the deal amount for
                // drafts without a transfer amount in cas_draftinfo.
                try (final DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "cdm_draftbillf7", "id,amount,availableamount",
                        new QFilter[]{new QFilter("id", "in", draftBillIds)}, null)) {
                    while (ds.hasNext()) {
                        final Row row = ds.next();
                        draftIdAvailableAmountMap.put(row.getLong("id"), row.getBigDecimal("availableamount"));
                    }
                }
                Map<Long, Long> draftIdLogIdMap = draftInfoEntrys.stream().collect(
                        Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o1 -> o1.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));

                DraftLockInfo draftLockInfo = new DraftLockInfo();
                draftLockInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
                draftLockInfo.setSourceBillType(recBill.getDataEntityType().getName());
                draftLockInfo.setBizBillNo(recBill.getString("billno"));
                draftLockInfo.setSourceBillId(recBill.getLong("id"));
                List<DraftAmountLockSubInfo> subInfoList = new ArrayList<>(8);
                for (Long lockDraftId : draftBillIds) {
                    DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                    draftAmountLockInfo.setBillId(lockDraftId);
                    // The deal amount is the transfer amount if one is recorded, else the
                    // available amount, else zero.
                    BigDecimal availableAmount = draftIdAvailableAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdAvailableAmountMap.get(lockDraftId);
                    BigDecimal transAmount = draftIdTranAmountAmountMap.get(lockDraftId) == null ? availableAmount : draftIdTranAmountAmountMap.get(lockDraftId);
                    draftAmountLockInfo.setDealAmount(transAmount);
                    // A draft without a log id gets 0. Drafts of receipts created from a claim
                    // notice are skipped in that case, while other receipts send them with log id
                    // 0.
                    Long draftLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                    if (EmptyUtil.isEmpty(draftLogId) && isFromclaim) {
                        //认领创单 没日志单据不处理
                        continue;
                    }
                    draftAmountLockInfo.setBillLogId(draftLogId);
                    draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                    draftAmountLockInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
                    subInfoList.add(draftAmountLockInfo);
                }
                // A receipt contributes only when at least one of its drafts survived the filter.
                if (EmptyUtil.isNoEmpty(subInfoList) && subInfoList.size() > 0) {
                    draftLockInfo.setLockSubInfoList(subInfoList);
                    lockInfoList.add(draftLockInfo);
                }
            }
        }
        if (!CollectionUtils.isEmpty(lockInfoList)) {
            DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();
            draftLockServiceHelper.releaseOrLockDraft(lockInfoList);
        }
    }

    /**
     * Reloads every bill in recBilHotList and runs the sale and contract conversion on them with
     * false. This includes bills that dealPayBillMent returned early for.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        //转换为暂挂帐状态，可能存在多分录，对每张单子进行关联销售转换

        Object[] ids = recBilHotList.stream().map(o -> o.getPkValue()).toArray();
        DynamicObject[] newRecBills = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("cas_recbill"));
        RecSaleServiceHelper.convertSaleAndContract(newRecBills, false);
    }

    /**
     * Reverses only PAY-status receipts. The original joins cancelRecBillList, and
     * RecBillHepler.dealReverse creates the red bill dated by the notice's bizdate. The red bill
     * then gets its book date corrected, joins the voucher list when the original was vouchered,
     * and is related to the notice; partial-receivable types also pair it with the original for
     * auto-settle.
     */
    private void dealPayBillMent(DynamicObject recBill, DynamicObject info, List<Object> transIdList, Map<String, Object> sysParams) {

        if (!BillStatusEnum.PAY.getValue().equals(recBill.getString("billstatus"))) {
            return;
        }
        DynamicObject recType = recBill.getDynamicObject("receivingtype");
        // 红冲收款单
        DynamicObject oldRecBill = recBill;
        if (oldRecBill == null) {
            return;
        }
        cancelRecBillList.add(oldRecBill);

        DynamicObject defaultVirtualSetType = null;
        // Both reclaim_redvirtual and default_virtual_setttype come from the org's system
        // parameters, and the settlement type is loaded by the id stored inside that map.
        if (recBill.getBoolean("isunclaim") && (boolean) sysParams.getOrDefault("reclaim_redvirtual", false)) {
            Map<String, Object> defaultVirtualSetTypeMap = (Map<String, Object>) sysParams.get("default_virtual_setttype");
            Object id = defaultVirtualSetTypeMap.get("id");
            defaultVirtualSetType = BusinessDataServiceHelper.loadSingle(id, "bd_settlementtype", "id,settlementtype");
        }

        DynamicObject newRecBill = RecBillHepler.dealReverse(oldRecBill, info.getDate("bizdate"), defaultVirtualSetType);
        // Without a red bill, nothing beyond cancelRecBillList is recorded.
        if (newRecBill == null) {
            return;
        }

        correctRedRecBillBookDate(newRecBill, info);

        if (EmptyUtil.isNoEmpty(transIdList) && "bei_transdetail".equals(info.getString("sourcetype"))) {
            HashMap<Long, HashMap<String, Object>> map = new HashMap<>(transIdList.size());
            HashMap<String, Object> transFerInfo = new HashMap<>(8);
            transFerInfo.put("recedbilltype", recBill.getDataEntityType().getName());
            transFerInfo.put("recedbillnumber", recBill.getString("billno"));
            transIdList.forEach(o2 -> {
                map.put((Long) o2, transFerInfo);
            });
        }

        // The red bill is queued for voucher generation after the transaction only when the
        // original had a voucher.
        boolean isVoucher = oldRecBill.getBoolean("isvoucher");
        if (isVoucher) {
            newDelRecBillList.add(newRecBill);
        }
        //设置好实收单和认领单的关联关系，用于单据页面做关联查询
        CasBotpHelper.saveRelation("cas_claimcenterbill", info.getLong("id"), "cas_recbill", newRecBill.getLong("id"));

        //红冲的收款类型为部分认领时，需要对收款单进行单据关联
        if (recType != null && recType.getBoolean("ispartreceivable")) {
            // When the receivable type has ispartreceivable, the original and its red bill are
            // paired, and afterExecuteOperationTransaction settles them against each other.
            blueRecBillList.add(oldRecBill);
            blueRedMap.put(oldRecBill.getPkValue(), newRecBill);
        }
    }

    /**
     * Acts only for orgs where one of the three journal parameters is on. It overwrites the red
     * bill's bookdate with the date from getLatestClaimBizDate, and leaves it unchanged when that
     * date is empty.
     */
    private void correctRedRecBillBookDate(DynamicObject newRecBill, DynamicObject info) {
        DynamicObject org = newRecBill.getDynamicObject("org");
        if (org == null) {
            return;
        }
        long orgId = org.getLong("id");
        if (!SystemParameterHelper.isVoucherBookJournal(orgId) && !SystemParameterHelper.isTradeMixHandJournal(orgId)
                && !SystemParameterHelper.isManualJournal(orgId)) {
            return;
        }
        Date latestBizDate = getLatestClaimBizDate(info);
        if (EmptyUtil.isEmpty(latestBizDate)) {
            return;
        }
        // A fresh object carrying only id and bookdate is passed to update instead of the full red
        // bill.
        DynamicObject hotBill = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
        hotBill.set("id", newRecBill.getLong("id"));
        hotBill.set("bookdate", latestBizDate);
        SaveServiceHelper.update(new DynamicObject[]{hotBill});
    }

    /**
     * Returns the latest bizdate, after DateUtils.truncateDate, among the notice's audited change
     * or appeal claims. It falls back to the notice's own bizdate and returns null when neither
     * exists. Two claims on different days give the later one.
     */
    private Date getLatestClaimBizDate(DynamicObject info) {
        QFilter qf = new QFilter("sourcetype", "=", "cas_claimcenterbill")
                .and("sourceid", "=", info.getPkValue().toString())
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("claimtype", "in",
                        Arrays.asList(ClaimTypeEnum.CHANGE.getValue(), ClaimTypeEnum.APPEAL.getValue()));
        DynamicObject[] claimBills = BusinessDataServiceHelper.load("cas_claimbill",
                "id,bizdate,claimtype,billstatus", new QFilter[]{qf});
        Date latest = null;
        for (DynamicObject claim : claimBills) {
            Date bizDate = claim.getDate("bizdate");
            if (EmptyUtil.isEmpty(bizDate)) {
                continue;
            }
            Date truncated = DateUtils.truncateDate(bizDate);
            if (latest == null || truncated.after(latest)) {
                latest = truncated;
            }
        }
        if (latest == null) {
            Date noticeBizDate = info.getDate("bizdate");
            if (EmptyUtil.isNoEmpty(noticeBizDate)) {
                latest = DateUtils.truncateDate(noticeBizDate);
            }
        }
        return latest;
    }


    /**
     * Runs recinfochgsave on the given receipts with source=claim and throws the first error
     * message when the save fails with errors.
     */
    private void dealChangeType(List<DynamicObject> recBilChangeList) {
        OperateOption create = OperateOption.create();
        create.setVariableValue("source", "claim");
        OperationResult executeOperate = OperateServiceHelper.executeOperate("recinfochgsave", "cas_recbill",
                recBilChangeList.toArray(new DynamicObject[0]), create);
        if (!executeOperate.isSuccess() && executeOperate.getAllErrorInfo().size() > 0) {
            throw new KDBizException(executeOperate.getAllErrorInfo().get(0).getMessage());
        }
    }

    /**
     * Runs after the transaction. Deleted and reversed receipts whose source is the notice or
     * empty and whose entries name fr_glreim_paybill, fr_glreim_recbill, ar_finarbill or
     * sm_salorder get the dead-claim write-back. Every reversed receipt also gets CANCELRECEIVE.
     * Vouchers are then generated for red bills and blue/red pairs are auto-settled, and failures
     * in those last two steps are only logged.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        if (delRecBillList.size() > 0) {
            List<DynamicObject> needWriteBack = isNeedWriteBack(delRecBillList);
            if (needWriteBack.size() > 0) {
                delDeadClaimBill(needWriteBack);
            }
        }
        if (cancelRecBillList.size() > 0) {
            List<DynamicObject> cancelNeedWriteBack = isNeedWriteBack(cancelRecBillList);
            if (cancelNeedWriteBack.size() > 0) {
                delDeadClaimBill(cancelNeedWriteBack);
            }
            // 更新回写核心单据已写金额（完全/部分不认领）
            for (DynamicObject cancelRecBill : cancelRecBillList) {
                // Every reversed receipt gets the CANCELRECEIVE write-back, whatever its core bill
                // type.
                RecBillOverAmountHelper.getWriteBackVad(cancelRecBill, WriteBackOperateEnum.CANCELRECEIVE, false);
            }
        }
        if (newDelRecBillList.size() > 0) {
            List<Object> recIdList = newDelRecBillList.stream().map(o -> o.getPkValue()).collect(Collectors.toList());
            // Uses execOperateWithoutThrow, so a failure is logged and the settling below still
            // runs.
            OperationResult operate = OperateServiceHelper.execOperateWithoutThrow("generatevoucher", "cas_recbill",
                    recIdList.toArray(new Object[0]), OperateOption.create());
            if (operate != null && !operate.isSuccess()) {
                logger.error("RecClaimToAccountOp generatevoucher error:" + operate.getMessage());
            }
        }
        if (blueRecBillList.size() > 0) {
            for (DynamicObject blueRecBill : blueRecBillList) {
                DynamicObject redRecBill = blueRedMap.get(blueRecBill.getPkValue());
                if (CasHelper.isNotEmpty(redRecBill)) {
                    try {
                        // Calls the fi/ar recself autoSettle service with the original and the red
                        // bill, each wrapped in a one-element array. Exceptions are caught and
                        // logged for each pair, so one failure does not stop the remaining pairs.
                        Object result = DispatchServiceHelper.invokeBizService("fi", "ar", "recself", "autoSettle", new Object[]{new DynamicObject[]{blueRecBill}, new DynamicObject[]{redRecBill}});
                        SerializationUtils.toJsonString(result);
                    } catch (Exception exc) {
                        logger.error("RecClaimToAccountOp autoSettle error:", exc);
                    }
                }
            }
        }
    }

    // 筛选来源为认领申请（或无来源）且关联需回写核心单据的收款单

    private List<DynamicObject> isNeedWriteBack(List<DynamicObject> recBill) {
        // A receipt is added once for every matching entry, so it can appear more than once;
        // delDeadClaimBill gathers claim numbers into a set, so the repeats collapse there.
        List<DynamicObject> needWriteBackRecBillList = new ArrayList<>();
        for (DynamicObject info : recBill) {
            String sourcebilltype = info.getString("sourcebilltype");
            // Receipts from any other source type are skipped, and a blank source type is treated
            // like the notice.
            if (CasHelper.isNotEmpty(sourcebilltype) && !"cas_claimcenterbill".equals(sourcebilltype)) {
                continue;
            }
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                if ("fr_glreim_paybill".equals(entry.getString("e_corebilltype")) || "fr_glreim_recbill".equals(entry.getString("e_corebilltype"))) {
                    needWriteBackRecBillList.add(info);
                }
                if ("ar_finarbill".equals(entry.getString("e_corebilltype"))) {
                    needWriteBackRecBillList.add(info);
                }
                if ("sm_salorder".equals(entry.getString("e_corebilltype"))) {
                    needWriteBackRecBillList.add(info);
                }
            }
        }
        return needWriteBackRecBillList;
    }

    /**
     * Gathers the claim numbers on the receipts' entries, loads the claim bills with those numbers
     * that are in DEAD status, and runs the UNSUBMIT write-back on each one.
     */
    private void delDeadClaimBill(List<DynamicObject> needWriteBack) {
        Set<String> claimBillNos = new HashSet<>(10);
        for (DynamicObject recBill : needWriteBack) {
            DynamicObjectCollection entry = recBill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                String claimBillNo = row.getString("e_claimbill");
                if (StringUtils.isNotBlank(claimBillNo)) {
                    claimBillNos.add(claimBillNo);
                }
            }
        }
        if (claimBillNos.size() > 0) {
            QFilter filter = new QFilter("billno", "in", claimBillNos).and(new QFilter("billstatus", "=", BillStatusEnum.DEAD.getValue()));
            Set<Object> claimIds = new HashSet<>(claimBillNos.size());
            try (final DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cas_claimbill", "id", new QFilter[]{filter}, null)) {
                while (ds.hasNext()) {
                    final Row row = ds.next();
                    claimIds.add(row.getLong("id"));
                }
            }
            if (claimIds.size() > 0) {
                DynamicObject[] claimBills = BusinessDataServiceHelper.load(claimIds.toArray(),
                        EntityMetadataCache.getDataEntityType("cas_claimbill"));
                for (DynamicObject claimBill : claimBills) {
                    RecBillOverAmountHelper.getWriteBackVad(claimBill, WriteBackOperateEnum.UNSUBMIT, false);
                }
            }
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // 业务/操作锁释放
        DataLocker dataLocker = new DataLocker();
        // Releases only the keys this run locked, under the same entity and key pair that
        // batchLock used.
        if (EmptyUtil.isNoEmpty(this.successLockKeys)) {
            dataLocker.batchRelease(this.successLockKeys, "cas_claimcenterbill", "claim_account");
        }
        super.onReturnOperation(e);
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // 业务/操作锁释放
        DataLocker dataLocker = new DataLocker();
        // Releases the same keys when the transaction rolls back, so a failed confirmation does
        // not leave its notices locked.
        if (EmptyUtil.isNoEmpty(this.successLockKeys)) {
            dataLocker.batchRelease(this.successLockKeys, "cas_claimcenterbill", "claim_account");
        }
    }
}
