/*
 * Runs the confirm-payment operation on cas_paybill records through the platform's operation
 * events. Validators are registered first. beginOperationTransaction then re-checks bill status,
 * links and fills the chosen drafts, and pays in two passes: first the source pay bills that
 * transfer bills point to, then the selected bills. Each pass sets status, cashier and pay and
 * book dates, applies the currency and fee options from the operation variables, queues write-back
 * tasks and books journals for qualifying bills. endOperationTransaction records draft entries or
 * releases draft amount locks, and afterExecuteOperationTransaction starts follow-up operations.
 * Instance fields carry ids, org ids, draft log ids and book dates between phases, so the phases
 * must run in this order on one instance.
 */
package kd.fi.cas.opplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.arap.ArApPaymentHelper;
import kd.fi.cas.business.helper.ArapBookDateHelper;
import kd.fi.cas.business.helper.FilledRegisterHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.helper.PaymentFillPropHelper;
import kd.fi.cas.business.helper.VoucherCheckHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.PaymentBillBookJournalBuilder;
import kd.fi.cas.business.opservice.helper.PaymentSaleServiceHelper;
import kd.fi.cas.business.opservice.helper.PaymentServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.DraftTradeInfo;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.FeePayerEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.enums.SysParamCs1046Enum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.InitCashHelper;
import kd.fi.cas.helper.MultiBaseDataHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.opplugin.helper.BillOperateHelper;
import kd.fi.cas.opplugin.overdraft.PaymentPayJournalServiceValidator;
import kd.fi.cas.opplugin.overdraft.PaymentPayPreValidator;
import kd.fi.cas.opplugin.overdraft.PaymentPayValidator;
import kd.fi.cas.opplugin.overdraft.PaymentPrePayForDraftValidator;
import kd.fi.cas.payment.PaymentPayHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.DraftBillUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.PayBillWriteValidator;
import kd.fi.cas.validator.PaymentBillIsFreezeValidator;
import kd.fi.cas.validator.pay.PayBillScmcValidator;
import kd.fi.cas.validator.paymentbill.PaymentLCOpenValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 确认付款操作
 */
public class PaymentPayOp extends AbstractOperationServicePlugIn {

    private final static Log logger = LogFactory.getLog(PaymentPayOp.class);


    /**
     * Draft operation log ids gathered while fillBillDraftInfoEntry adds draft rows.
     * endOperationTransaction reads them to pick its receivable-draft branch and resolves them to
     * draft ids through cdm_draftbill_log.
     */
    private Set<Long> updateBillLogIdSet = new HashSet<>();

    /**
     * Handed to PaymentPayJournalServiceValidator at registration. batchPayProcess books journals
     * through a fresh adapter of its own, not through this one.
     */
    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();


    /**
     * Created once per plugin instance, so the releases made in updateCompleteDraftBill and the
     * rollback in rollbackOperation go through the same helper object.
     */
    private DraftLockServiceHelper draftLockServiceHelper;

    /**
     * Ids of drafts that already have an audited endorse trade bill or an endorsed sub-bill, taken
     * from the key set of queryDraftTradeBills. When non-empty, endOperationTransaction takes the
     * receivable-draft branch.
     */
    private Set<Long> updateEndorsedIdSet = new HashSet<>();

    /**
     * Pay bill ids from the batchselect variable, i.e. bills whose drafts were picked in one
     * batch. For these bills, draft rows and released amounts use the bill's actual paid amount,
     * and their draft entries share one generated batch tag.
     */
    private List<Long> batchRecIdList = new ArrayList<>(16);

    /**
     * Book dates per bill from ArapBookDateHelper. Every batchUpdateValue pass overwrites them,
     * and the journal builder reads them later in the same batchPayProcess call, so booking always
     * sees the dates of the pass that just ran.
     */
    private Map<Long, Date> arapBookDateMap = new HashMap<>();

    /**
     * Ids of the bills in this operation. beginOperationTransaction sets them and
     * afterExecuteOperationTransaction reloads the bills by them, so the begin phase must run
     * first.
     */
    private Long[] pkIds;
    /**
     * Distinct non-empty org ids of the selected bills. getPayDates and batchUpdateValue read
     * system parameters for these orgs, so beginOperationTransaction fills this set before it
     * starts either payment pass.
     */
    private Set<Long> orgIds;


    public PaymentPayOp() {
        this.draftLockServiceHelper = new DraftLockServiceHelper();
    }

    //通用校验--业务中台通用校验
    private PaymentPayPreValidator paymentPayPreValidator = new PaymentPayPreValidator();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the fields the filled-register helper needs to the loaded properties, so later
        // steps can read them from the data entities without reloading.
        super.onPreparePropertys(e);
        List<String> list = e.getFieldKeys();
        list.addAll(FilledRegisterHelper.paymentPayOnPreparePropertys());

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);


        // The operation key and display name are taken from the first registered validator and put
        // into the shared option variables, so the list must already hold at least one validator
        // when this runs.
        getOption().getVariables().put("operateKey", e.getValidators().get(0).getOperateKey());
        getOption().getVariables().put("operateCNName", e.getValidators().get(0).getOperationName());

        // 业务中台校验规则
        e.addValidator(new PaymentPrePayForDraftValidator());
        // The same instance is kept in a field because releaseBizLock later calls its releaseLock
        // on return, on rollback and when the status check fails.
        e.addValidator(this.paymentPayPreValidator);

        //业务中台提交校验规则
        e.addValidator(new PaymentLCOpenValidator());
        e.addValidator(new PaymentBillIsFreezeValidator());


        // Receives the adapter field, so this validator and the plugin share one journal adapter.
        e.addValidator(new PaymentPayJournalServiceValidator(journalServiceAdapter));

        //非byfca调用时才做付款校验
        if (!"true".equals(this.getOption().getVariables().get("byfca"))) {
            // The byfca variable must be exactly the string "true" to skip this validator; any
            // other value, or none, keeps it.
            e.addValidator(new PaymentPayValidator());
        }


        // Write-back validation uses PAYVALIDATE, which pairs with the PAY write-back tasks queued
        // later in batchPayProcess.
        e.addValidator(new PayBillWriteValidator(WriteBackOperateEnum.PAYVALIDATE));
        e.addValidator(new PayBillScmcValidator());
    }

    /**
     * 在事务内验证单据是否为可确认付款状态，如果状态变化，则终止事务
     */
    private void verifyBillStatusInTransaction(Long[] ids) {
        // Re-reads status from the database instead of trusting the loaded entities, so a status
        // change made after validation is caught inside the transaction. Ids missing from the
        // query result are not reported.
        if (ids == null || ids.length == 0) {
            return;
        }

        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection latestBills = QueryServiceHelper.query("cas_paybill", "id,billstatus,billno", new QFilter[]{qFilter});
        StringJoiner errorMsg = new StringJoiner(";");
        for (DynamicObject bill : latestBills) {
            String latestStatus = bill.getString("billstatus");
            // Only audited or drafting bills may be paid. Every other status adds a message, so
            // one exception lists all offending bill numbers, separated by semicolons.
            if (!BillStatusEnum.AUDIT.getValue().equals(latestStatus)
                    && !BillStatusEnum.DRAFTING.getValue().equals(latestStatus)) {
                errorMsg.add(String.format(ResManager.loadKDString(
                        "单据“%1$s”状态已变更为“%2$s”，不满足确认付款条件，请刷新后重试。",
                        "PaymentPayOp_0", "fi-cas-opplugin", new Object[0]),
                        bill.getString("billno"), latestStatus));
            }
        }
        if (errorMsg.length() > 0) {
            // The business lock is freed before throwing, because the exception aborts the
            // operation at this point.
            releaseBizLock();
            throw new KDBizException(errorMsg.toString());
        }

    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);


        // Frees the business lock taken by the pre-validator once the operation returns.
        releaseBizLock();
    }


    private void releaseBizLock() {
        this.paymentPayPreValidator.releaseLock();
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        Map<String, String> opParams = this.getOption().getVariables();
        DynamicObject[] payBills = e.getDataEntities();
        // pkIds is kept for afterExecuteOperationTransaction. The status check runs before any
        // change, so bills whose status moved since validation are never touched.
        pkIds = Arrays.stream(payBills).map(d -> d.getLong("id")).toArray(Long[]::new);
        verifyBillStatusInTransaction(pkIds);

        Object batchselect = opParams.get("batchselect");
        if (EmptyUtil.isNoEmpty(batchselect)) {
            // batchselect is a JSON array of pay bill ids.
            batchRecIdList = JSON.parseArray(batchselect.toString(), Long.class);
            if (EmptyUtil.isNoEmpty(batchRecIdList) && EmptyUtil.isNoEmpty(pkIds)) {
                Set<Long> willPayCasBillIdSet = Arrays.stream(pkIds).collect(Collectors.toSet());
                // Every batch-selected id must be among the bills being paid, or the operation
                // fails with the batch message plus any validation messages. For example, batch
                // [5,7] against bills [5,6] fails because 7 is missing.
                if (!willPayCasBillIdSet.containsAll(batchRecIdList)) {
                    String batchStr = ResManager.loadKDString("付款单批量选票付款失败。", "ReceivErrorCode_36", "fi-cas-business", new Object[0]);
                    ValidateResultCollection validateResults = this.getOperationResult().getValidateResult();
                    String errorMsg = DraftHelper.getValidateMsg(batchStr, validateResults);
                    throw new KDBizException(errorMsg);
                }
            }
        }
        Object opDraftIds = opParams.get("draftids");
        List<Long> draftIds = new ArrayList<>(10);
        DynamicObject[] payDraftF7s = null;
        Map<Long, DynamicObject> draftBillIdAndTradeMap = new HashMap<>(16);


        // draftids is a JSON array of draft ids chosen for these bills. When it is present,
        // endorse trade bills and draft F7 records are looked up once and shared by every bill.
        if (opDraftIds != null) {
            draftIds = JSON.parseArray(opDraftIds.toString(), Long.class);
            //查询出草稿票据已背书状态数据，后面更新单据状态用
            draftBillIdAndTradeMap = this.queryDraftTradeBills(draftIds);

            if (EmptyUtil.isNoEmpty(draftBillIdAndTradeMap)
                    && draftBillIdAndTradeMap.size() > 0) {
                // Keeping the key set here means a non-empty updateEndorsedIdSet later routes
                // endOperationTransaction into its receivable-draft branch.
                this.updateEndorsedIdSet = draftBillIdAndTradeMap.keySet();
            }

            payDraftF7s = this.queryPayRecDraftF7(draftIds);
        }
        boolean isFromCdm = opParams.containsKey("draftbillno");
        boolean isEndorse = opParams.containsKey("endorse");
        Object draftBillId = opParams.get("draftbillno");
        DynamicObject draftBill = null;
        // A CDM-originated call passes draftbillno. Unless it is an endorsement, that single draft
        // is loaded from cdm_draftbillf7 and later attached to every bill by batchUpdateValue.
        if (isFromCdm && !isEndorse) {
            draftBill = BusinessDataServiceHelper.loadSingle((draftBillId), "cdm_draftbillf7");
        }
        Set<Long> srcPkIds = new HashSet<>(payBills.length);

        // 来源为付款业务中心转付款单的，需要转付款单状态为已付款
        Map<Long, Long> sourcePayBillIds = new HashMap<>(16);
        // Bills with an apply org whose source is another cas_paybill are transfer bills. Their
        // source ids are collected so the source bills can be paid first. sourcePayBillIds maps
        // each source id to its transfer bill id, which batchUpdateValue uses to copy the transfer
        // bill's pay date; if two transfer bills share one source, the later one wins.
        for (DynamicObject dynamicObject : payBills) {
            DynamicObject applyOrg = dynamicObject.getDynamicObject("applyorg");
            if (!EmptyUtil.isEmpty(applyOrg)
                    && EmptyUtil.isNoEmpty(dynamicObject.getLong("sourcebillid"))
                    && "cas_paybill".equals(dynamicObject.getString("sourcebilltype"))
                    && EmptyUtil.isNoEmpty(applyOrg.getLong("id"))
                ) {
                srcPkIds.add(dynamicObject.getLong("sourcebillid"));
                sourcePayBillIds.put(dynamicObject.getLong("sourcebillid"),
                        dynamicObject.getLong("id"));
            }
        }
        DynamicObject[] sourceBills = this.querySourceBills(srcPkIds.toArray(new Long[0]));
        // Computed here because getPayDates and both batchPayProcess passes read org parameters by
        // these ids.
        orgIds = Arrays.stream(payBills)
                .filter(d -> CasHelper.isNotEmpty(d.getDynamicObject("org")) && CasHelper.isNotEmpty(d.getDynamicObject("org").getLong("id")))
                .map(d -> d.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());

        // 对关联的草稿进行锁定操作
        if (CasHelper.isNotEmpty(draftIds)) {
            // Runs before the payment passes, so draft values, draft rows and updateBillLogIdSet
            // are filled on the in-memory bills that batchUpdateValue then saves.
            this.batchLockDraftBill(payBills, draftIds, payDraftF7s, draftBillIdAndTradeMap);
        }

        // 先处理来源付款单，再处理当前付款单
        try {
            // Pay dates of the selected bills are computed once, before either pass changes them,
            // so source bills can reuse their transfer bills' dates. The source pass runs with
            // isEntrust true, which skips the currency and fee options.
            Map<Long, Date> payBillDates = getPayDates(payBills);
            this.batchPayProcess(sourceBills, draftBill, true, sourcePayBillIds, payBillDates);
            this.batchPayProcess(payBills, draftBill, false, sourcePayBillIds, payBillDates);

            // 推送应付处理
            ArApPaymentHelper.batchPushAp(payBills);
        } catch (Exception exception) {
            // On failure, draft locks and relations are undone only when drafts were involved. The
            // exception is then rethrown so the transaction rolls back.
            logger.error("确认付款处理失败", exception);

            if (CasHelper.isNotEmpty(draftIds)) {
                DynamicObject[] draftTradeBills = draftBillIdAndTradeMap.values().toArray(new DynamicObject[0]);
                this.batchDraftBillRollBack(payBills, draftIds, draftTradeBills);
            }
            throw exception;
        }

        // write back
        DynamicObject[] dbPaybills = BusinessDataServiceHelper.load(pkIds, MetadataServiceHelper.getDataEntityType("cas_paybill"));
        List<DynamicObject> list = new ArrayList<>(dbPaybills.length);
        for (DynamicObject paybill : dbPaybills) {
            if ("cas_payapplybill".equals(paybill.getString("sourcebilltype")) || PayBillHepler.isLCSettlement(paybill)) {
                list.add(paybill);
            }
        }
        PayBillHepler.payApplyBillWriteBackArrival(list, WriteBackOperateEnum.PAY, PaymentDisposeConsumer.class);
        //回写信用证余额
        String creditNo = opParams.get("lcBillNo");
        String selectLcNo = opParams.get("paySelectLcNo");
        // Letter-of-credit balances are written back with bizCondition true when either lcBillNo
        // or paySelectLcNo is a non-empty variable.
        boolean bizCondition = EmptyUtil.isNotEmpty(creditNo) || EmptyUtil.isNotEmpty(selectLcNo);
        PayBillHepler.writeBackLetterCredit("pay", bizCondition, getOption(), dbPaybills);


    }

    /**
     * Pays one group of bills. It applies the optional currency and fee settings, sets status and
     * dates through batchUpdateValue, queues write-back tasks, generates receiving bills, books
     * journals for qualifying bills, updates promissory match flags and saves. isEntrust marks the
     * pass over source bills of transfer bills.
     */
    private void batchPayProcess(DynamicObject[] paybills, DynamicObject draftBill, boolean isEntrust, Map<Long, Long> sourcePayBillIds, Map<Long, Date> payBillDates) {
        // An empty array skips the whole pass, which is the usual case for the source-bill pass
        // when no transfer bills were selected.
        if (CasHelper.isEmpty(paybills)) {
            return;
        }
        Map<String, String> params = this.getOption().getVariables();
        //系统参数-外币业务处理方式
        String cs1046 = params.get("cs1046") != null ? params.get("cs1046") : "";
        //获取协议汇率
        String agreeRateStr = params.get("agreedrate");
        //获取收款金额
        String dpAmtStr = params.get("dpamt");
        //获取费用支出
        String feeStr = params.get("fee");
        //获取是否合流
        String singleStreamStr = params.get("singlestream");
        //获取费用收款银行
        String feeactbankStr = params.get("feeactbank");
        //获取费用收款币别
        String feecurrencyStr = params.get("feecurrency");
        //获取费用收款日期
        String feepaydateStr = params.get("feepaydate");
        //获取结算汇率
        String dpchgrate = params.get("dpexchangerate");
        // updateBool records whether any currency or fee option ran. It chooses which journal
        // selection rules apply below, and it stays false for the source-bill pass.
        Boolean updateBool = false;

        // The three options run in this order and each recomputes unmatched amounts, so a later
        // option overrides what an earlier one set on the same fields.
        if (!isEntrust) {
            if (cs1046.contains(SysParamCs1046Enum.FOREIGN.getValue())) {
                this.exChgRatePay(paybills, dpchgrate);
                updateBool = true;
            }
            if (cs1046.contains(SysParamCs1046Enum.DIFF.getValue()) && CasHelper.isNotEmpty(agreeRateStr)) {
                this.diffCurPay(paybills, agreeRateStr, dpAmtStr, feeStr);
                updateBool = true;
            }
            if (cs1046.contains(SysParamCs1046Enum.FEE.getValue())) {
                this.payFeePay(paybills, singleStreamStr, feeStr, feeactbankStr, feecurrencyStr, feepaydateStr);
                updateBool = true;
            }
        }
        // Status, dates and draft rows are set and saved before the write-back tasks and journals
        // below are built.
        this.batchUpdateValue(paybills, draftBill, isEntrust, sourcePayBillIds, payBillDates);

        List<WriteBackTaskInfo> taskInfos = new ArrayList<>(paybills.length);
        // Every bill gets an ap_settle write-back task, plus a second task for its own source type
        // when one is set. For example, a bill sourced from cas_payapplybill yields two tasks.
        for (DynamicObject paybill : paybills) {
            String sourcebilltype = paybill.getString("sourcebilltype");
            if (CasHelper.isNotEmpty(sourcebilltype)) {
                WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                taskInfo.setBillId((Long) paybill.getPkValue());
                taskInfo.setDataEntity(paybill.getDataEntityType().getName());
                taskInfo.setSourceEntity(sourcebilltype);
                taskInfos.add(taskInfo);
            }
            WriteBackTaskInfo taskInfo2Ap = new WriteBackTaskInfo();
            taskInfo2Ap.setBillId((Long) paybill.getPkValue());
            taskInfo2Ap.setDataEntity(paybill.getDataEntityType().getName());
            taskInfo2Ap.setSourceEntity("ap_settle");
            taskInfos.add(taskInfo2Ap);

        }
        WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.PAY, PaymentDisposeConsumer.class);
        PaymentServiceHelper.genReceivingBill(paybills);


        // 关联财务日记
        List<DynamicObject> bizBills = new ArrayList<>(10);
        Set<Long> ids = new HashSet<>(16);
        // Journal parameters are fetched once per distinct org instead of once per bill.
        Set<Long> orgIds = Arrays.stream(paybills).map(p -> DynamicObjectHelper.getPk(p, "org")).collect(Collectors.toSet());

        Map<Long, Boolean> billBookJournalParamMap = CasBankJournalHelper.batchConsiderBillBookJournal(orgIds);

        // 处理cdm承兑参数
        Set<Long> promissoryOrgIds = Arrays.stream(paybills)
                .filter(this::isPromissory)
                .map(p -> DynamicObjectHelper.getPk(p, "org")).collect(Collectors.toSet());
        Map<Long, Boolean> promissoryCdmParamMap = CasBankJournalHelper.batchGetCdmPromissoryParams(promissoryOrgIds);
        // Maps draft ids to related trade bill ids. The near/far acceptance checks use it in the
        // booking and match-flag decisions.
        Map<Long, Set<Long>> promissoryTargetIdMap = getPromissoryTargetIdMap(paybills, billBookJournalParamMap);


        // With currency or fee options applied, a bill is booked only if it has an actual paid
        // amount and no entrust org. Without them, a non-empty paid amount is enough to enter the
        // selection.
        if (updateBool) {
            boolean isFromCdm = this.getOption().getVariables().containsKey("draftbillno");
            boolean cdmBook = this.getOption().getVariables().containsKey("cdmbook");

            for (DynamicObject paybill : paybills) {

                // BEI-channel bills recognised by PaymentBillPluginHelper.paymentIdentify are left
                // out of booking in this branch.
                if ("bei".equals(paybill.getString("paymentchannel")) && PaymentBillPluginHelper.paymentIdentify(paybill)) {
                    continue;
                }

                boolean amtAndEntrustOrgOk = CasHelper.isNotEmpty(paybill.getBigDecimal("actpayamt")) && CasHelper.isEmpty(paybill.get("entrustorg"));
                if (amtAndEntrustOrgOk) {

                    Long orgId = DynamicObjectHelper.getPk(paybill, "org");
                    boolean isPromissory = this.isPromissory(paybill);
                    // 承兑类型且开启账簿日记账时，按承兑规则判断是否记账
                    if (isPromissory && billBookJournalParamMap.getOrDefault(orgId, false)) {

                        // Promissory bills in orgs with bill book journals follow
                        // promissoryNeedBillBook. A promissory bill in an org without it, and not
                        // from CDM, matches neither branch and is not booked.
                        if (promissoryNeedBillBook(paybill, promissoryCdmParamMap, promissoryTargetIdMap)) {
                            bizBills.add(paybill);
                            ids.add(paybill.getLong("id"));
                        }
                    } else if (isFromCdm || !isPromissory) {
                        // A CDM-sourced bill is booked only when cdmbook is set. For example,
                        // draftbillno without cdmbook gives isNeedBook false.
                        boolean isNeedBook = !isFromCdm || cdmBook;
                        if (isNeedBook && PayBillHepler.isNeedBookJournal(paybill)) {
                            bizBills.add(paybill);
                            ids.add(paybill.getLong("id"));
                        }
                    }

                }
            }
        } else {
            Set<String> notBookSettleTypes = null;
            // The excluded settlement types are read only when some non-promissory bill sits in a
            // journal-enabled org. needBillBook reaches that set only for exactly such bills,
            // since promissory bills return earlier, so the set is never read while still null.
            if (Arrays.stream(paybills).anyMatch(p -> !this.isPromissory(p) && billBookJournalParamMap.getOrDefault(DynamicObjectHelper.getPk(p, "org"), false))) {
                notBookSettleTypes = ExtendConfigHelper.getNotBookSettleTypeSet();
            }
            for (DynamicObject paybill : paybills) {
                // Bills without an actual paid amount are never booked in this branch.
                if (EmptyUtil.isEmpty(paybill.getBigDecimal("actpayamt"))) {
                    continue;
                }

                // 在开关表中读取当前comp是否开启财务日记
                Boolean billBookJournal = billBookJournalParamMap.getOrDefault(DynamicObjectHelper.getPk(paybill, "org"), false);
                if (billBookJournal) {

                    if (needBillBook(paybill, notBookSettleTypes, promissoryCdmParamMap, promissoryTargetIdMap)) {
                        bizBills.add(paybill);
                        ids.add(paybill.getLong("id"));
                    }
                } else {
                    // Orgs without bill book journals book every bill that has a paid amount.
                    bizBills.add(paybill);
                    ids.add(paybill.getLong("id"));
                }
            }
        }

        // The builder validates using the book dates from this pass's batchUpdateValue, and
        // per-bill errors go into errorResult. Any error stops the payment; otherwise all collected
        // ids are booked in one batch, and the resulting book dates are copied onto the in-memory
        // bills.
        if (EmptyUtil.isNoEmpty(bizBills)) {
            JournalServiceAdapter journalAdapter = new JournalServiceAdapter();
            Map<Long, Exception> errorResult = new HashMap<>();

            PaymentBillBookJournalBuilder builder = new PaymentBillBookJournalBuilder();
            builder.setIsValidata(Boolean.TRUE);
            builder.setArapBookDateMap(arapBookDateMap);
            journalAdapter.validateBooks(builder, bizBills, errorResult);
            if (!errorResult.isEmpty()) {
                throw new KDBizException(errorResult.values().stream()
                        .map(Exception::getMessage).collect(Collectors.joining(";")));
            }
            journalAdapter.bookBatch(ids);
            BillOperateHelper.setBookDate(journalAdapter.getJournalMapBatchBook(), paybills);
        }

        // Match flags are set after booking. The final update then stores them together with the
        // book dates set after batchUpdateValue's save.
        this.promissoryUpdateMatchFlag(paybills, promissoryCdmParamMap, promissoryTargetIdMap);

        SaveServiceHelper.update(paybills);


    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        // Reloads the bills after the transaction, so statuses written by the payment passes are
        // visible. Each paid transfer bill whose source is another cas_paybill contributes its
        // source id.
        DynamicObject[] dbPaybills = BusinessDataServiceHelper.load(pkIds, MetadataServiceHelper.getDataEntityType("cas_paybill"));
        // 已付款且来源为付款单的转付款单
        Long[] sourceBillIds = Arrays.stream(dbPaybills).parallel()
                .filter(paybill -> BillStatusEnum.PAY.getValue().equals(paybill.getString("billstatus"))
                        && !CasHelper.isEmpty(paybill.get("applyorg"))
                        && "cas_paybill".equals(paybill.get("sourcebilltype"))
                        && !CasHelper.isEmpty(paybill.get("sourcebillid"))
                )
                .map(paybill -> paybill.get("sourcebillid")).toArray(Long[]::new);
        DynamicObject[] dbSrcPayBills = null;
        if (CasHelper.isNotEmpty(sourceBillIds)) {
            dbSrcPayBills = BusinessDataServiceHelper.load(sourceBillIds, MetadataServiceHelper.getDataEntityType("cas_paybill"));
        }
        // handleBills holds the reloaded bills followed by their source bills. For example, 3
        // bills and 1 source give an array of 4, with the source at index 3.
        int arrayLength = 0;
        if (dbSrcPayBills == null || dbSrcPayBills.length == 0) {
            arrayLength = dbPaybills.length;
        } else {
            arrayLength = dbPaybills.length + dbSrcPayBills.length;
        }
        DynamicObject[] handleBills = new DynamicObject[arrayLength];
        System.arraycopy(dbPaybills, 0, handleBills, 0, dbPaybills.length);
        if (dbSrcPayBills != null && dbSrcPayBills.length > 0) {
            System.arraycopy(dbSrcPayBills, 0, handleBills, dbPaybills.length, dbSrcPayBills.length);
        }

        try {
            if (EmptyUtil.isNoEmpty(handleBills)) {

                // The first bill's entity name stands for all of them. pregenpurpay runs only when
                // an enabled conversion rule to pur_pay exists, and any failure is only logged, so
                // the payment stands.
                QFilter[] filter = new QFilter[]{
                        new QFilter("sourceentitynumber", "=", handleBills[0].getDataEntityType().getName()),
                        new QFilter("targetentitynumber", "=", "pur_pay"),
                        new QFilter("enabled", "=", "1")
                };
                boolean exists = QueryServiceHelper.exists("botp_crlist", filter);
                if (exists) {
                    OperateServiceHelper.execOperate("pregenpurpay", "cas_paybill", handleBills, OperateOption.create());
                }
            }
        } catch (Exception ex) {
            logger.error("paymentpayop pregenpurpay error:{}", ex.getMessage());
        }


        List<DynamicObject> batchCheckBills = new ArrayList<>();

        boolean singleStreamBool = false;
        // One pass both flags whether any bill uses single stream and gathers the paid bills for
        // the voucher check.
        for (DynamicObject paybill : dbPaybills) {
            if (paybill.getBoolean("singlestream")) {
                singleStreamBool = true;
            }
            if (BillStatusEnum.PAY.getValue().equals(paybill.getString("billstatus"))) {
                batchCheckBills.add(paybill);
            }
        }
        // 已付款单据的凭证检查
        VoucherCheckHepler.batchDoVoucherCheck(batchCheckBills);


        Map<String, String> params = this.getOption().getVariables();
        //是否生成手续费付款单
        boolean generatepay = Boolean.parseBoolean(params.get("generatepay"));

        // 待付手续费状态
        if (generatepay || singleStreamBool) {

            // Even with generatepay set, only single-stream bills with a non-zero fee that are not
            // yet fee-paid get a fee pay bill. It is created through pushfeepay with feepaysave
            // set to 1.
            DynamicObject[] feePayBills = Arrays.stream(dbPaybills.clone()).parallel()
                    .filter(paybill -> paybill.getBoolean("singlestream")
                            && paybill.getBigDecimal("fee").compareTo(BigDecimal.ZERO) != 0
                            && !paybill.getBoolean("feepay")
                    ).toArray(DynamicObject[]::new);

            if (feePayBills.length > 0) {
                OperateOption create = OperateOption.create();
                create.setVariableValue("feepaysave", "1");
                OperateServiceHelper.execOperate("pushfeepay", "cas_paybill", feePayBills, create);
            }
        }
        // synctrigger runs on the data entities passed to this event, not on the reloaded copies.
        OperateServiceHelper.execOperate("synctrigger", "cas_paybill", e.getDataEntities(), OperateOption.create());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Records which drafts each bill used. With no draft log ids and no endorsed drafts, draft
        // amount locks are released and payable drafts get a cas entry. Otherwise every collected
        // receivable draft, plus each bill's payable drafts, gets one. The isfrompaydraft variable
        // skips the entry updates in both branches.
        Map<String, String> opParams = this.getOption().getVariables();
        boolean isfrompaydraft = opParams.containsKey("isfrompaydraft");
        // sale_pay增加供应链关联关系的
        PaymentSaleServiceHelper.convertPur(e.getDataEntities(), true);
        // 动态生成batchStr，用于标识一次批量选票选择多张付票登记单的情况

        String batchStr = DBServiceHelper.genStringId();

        // 未关联草稿交易日志及已背书草稿时，按普通付款单处理
        if (!EmptyUtil.isNoEmpty(updateBillLogIdSet) && !EmptyUtil.isNoEmpty(updateEndorsedIdSet)) {
            // 普通付款单确认付款逻辑，正常产生流水
            Map<Long, Set<Long>> needUpdatePayDraftBillMap = this.updateCompleteDraftBill(e.getDataEntities());
            //付票挂账只有应付类型的
            if (EmptyUtil.isNoEmpty(needUpdatePayDraftBillMap) && needUpdatePayDraftBillMap.size() > 0 && !isfrompaydraft) {
                // Entries from all bills are gathered and saved together in a new transaction. A
                // failure there is only logged and does not fail the payment.
                Set<DynamicObject> needUpdateDraftSetAll = new HashSet<>(8);
                for (DynamicObject payBill : e.getDataEntities()) {
                    long payBillId = payBill.getLong("id");
                    Set<Long> draftBillSet = needUpdatePayDraftBillMap.get(payBillId);
                    if (EmptyUtil.isNoEmpty(draftBillSet) && draftBillSet.size() > 0) {
                        String billType = "cdm_payablebill";
                        String draftBatchStr = "";
                        // Batch-selected bills share one tag generated once per operation, so
                        // their draft entries can be grouped. Other bills pass an empty tag.
                        boolean isBatchSelect = batchRecIdList.contains(payBillId);
                        if (isBatchSelect) {
                            draftBatchStr = batchStr;
                        }
                        Set<DynamicObject> needUpdateDySet = DraftHelper.updateDraftCasEntry(payBill, draftBillSet, billType, "add", draftBatchStr);
                        if (EmptyUtil.isNoEmpty(needUpdateDySet)) {
                            needUpdateDraftSetAll.addAll(needUpdateDySet);
                        }
                    }
                }
                if (EmptyUtil.isNoEmpty(needUpdateDraftSetAll)) {
                    try (TXHandle tx = TX.requiresNew()) {
                        SaveServiceHelper.save(needUpdateDraftSetAll.toArray(new DynamicObject[0]));
                    } catch (Exception error) {
                        logger.error("update bill cas entry has error", error);
                    }
                }
            }
        } else {
            // This branch runs in its own transaction and rethrows errors after logging, unlike
            // the branch above.
            try (TXHandle tx = TX.requiresNew()) {

                Set<Long> draftIdSet = new HashSet<>(8);
                // Log ids are turned into draft ids through cdm_draftbill_log and then merged with
                // the endorsed draft ids.
                if (EmptyUtil.isNoEmpty(updateBillLogIdSet)) {
                    DynamicObjectCollection draftBillLogs = QueryServiceHelper.query("cdm_draftbill_log", "id,draftid",
                            new QFilter[]{new QFilter("id", "in", updateBillLogIdSet)});
                    if (!draftBillLogs.isEmpty()) {
                        draftIdSet = draftBillLogs.stream().map(x -> x.getLong("draftid")).collect(Collectors.toSet());
                    }
                }
                for (DynamicObject payBill : e.getDataEntities()) {
                    //付票挂账只有应付类型的
                    if (!isfrompaydraft) {
                        long payBillId = payBill.getLong("id");
                        // The same merged set is applied to every bill, because log ids and
                        // endorsed ids were collected across the whole operation, not per bill.
                        Set<Long> allrecIdSet = new HashSet<>(8);
                        if (EmptyUtil.isNoEmpty(draftIdSet) && draftIdSet.size() > 0) {
                            allrecIdSet.addAll(draftIdSet);
                        }
                        if (EmptyUtil.isNoEmpty(updateEndorsedIdSet) && updateEndorsedIdSet.size() > 0) {
                            allrecIdSet.addAll(updateEndorsedIdSet);
                        }
                        String draftBatchStr = "";
                        if (batchRecIdList.contains(payBillId)) {
                            draftBatchStr = batchStr;
                        }
                        String billType = "cdm_receivablebill";
                        Set<DynamicObject> needUpdateDySet = DraftHelper.updateDraftCasEntry(payBill, allrecIdSet, billType, "add", draftBatchStr);
                        if (EmptyUtil.isNoEmpty(needUpdateDySet) && needUpdateDySet.size() > 0) {
                            SaveServiceHelper.save(needUpdateDySet.toArray(new DynamicObject[0]));
                        }

                        // Payable drafts on the bill are those whose rptype is paybill. They get a
                        // separate cdm_payablebill entry with the same batch tag.
                        Set<Long> paydraftBillSet = payBill.getDynamicObjectCollection("draftbill").stream()
                                .filter(o -> "paybill".equals(o.getDynamicObject("fbasedataid").getString("rptype")))
                                .map(x -> x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());

                        if (EmptyUtil.isNoEmpty(paydraftBillSet)) {
                            String billTypePay = "cdm_payablebill";
                            Set<DynamicObject> needUpdatePayBillDySet = DraftHelper.updateDraftCasEntry(payBill, paydraftBillSet, billTypePay, "add", draftBatchStr);
                            if (EmptyUtil.isNoEmpty(needUpdatePayBillDySet)) {
                                SaveServiceHelper.save(needUpdatePayBillDySet.toArray(new DynamicObject[0]));
                            }
                        }

                    }

                }
            } catch (Exception error) {
                logger.error("update bill log has error", error);
                throw error;
            }
        }


    }

    /**
     * Releases draft amount locks for bills settled by commercial draft, cheque or promissory
     * note, except bills sourced from cdm_drafttradebill. Returns, per bill, the payable drafts
     * from DraftHelper.getOnlyUsePayDraftBillMap. The fromdraw variable changes which drafts are
     * released.
     */
    private Map<Long, Set<Long>> updateCompleteDraftBill(DynamicObject[] payBills) {
        List<DraftLockInfo> releaseDraftAmountLockInfos = new ArrayList<>(10);
        Map<String, String> params = this.getOption().getVariables();
        boolean isFromDraw = StringUtils.isNotEmpty(params.get("fromdraw"));
        Map<Long, Set<Long>> needUpdatePayDraftBillMap = new HashMap<>(16);
        for (DynamicObject payBill : payBills) {
            DynamicObject settleType = payBill.getDynamicObject("settletype");
            long payBillId = payBill.getLong("id");
            // 商业汇票
            boolean isDraftSettleType = BaseDataHelper.isSettleTypeDraft(settleType);
            //支票
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            // 承兑
            boolean isProm = BaseDataHelper.isSettleTypeProm(settleType);

            String sourcebilltype = payBill.getString("sourcebilltype");

            // CDM付款单确认付款不解锁关联单据
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);

            if ((isDraftSettleType || checkDraft || isProm) && !isFromcdm) {
                DraftLockInfo draftLockInfo = new DraftLockInfo();
                draftLockInfo.setSourceBillType(payBill.getDataEntityType().getName());
                draftLockInfo.setBizBillNo(payBill.getString("billno"));
                draftLockInfo.setSourceBillId(payBill.getLong("id"));
                HashMap<Long, Long> draftIdLogIdMap = new HashMap<>(16);
                HashMap<Long, BigDecimal> draftIdDealAmountMap;
                Set<Long> needReleaseDraftIds;
                DynamicObjectCollection draftInfoEntrys = payBill.getDynamicObjectCollection("cas_draftinfo");
                // From draw, only bills mixing more than one rptype are handled, and only their
                // payable drafts are released. For example, one receivable and one payable draft
                // release the payable one, while two payable drafts skip the bill.
                if (isFromDraw) {
                    if (EmptyUtil.isEmpty(draftInfoEntrys)) {
                        Set<Long> needLockDraftIds = new HashSet<>();
                        DynamicObjectCollection newDrafts = payBill.getDynamicObjectCollection("draftbill");
                        boolean isGroupPay = newDrafts.stream().filter(o -> o.getDynamicObject("fbasedataid") != null)
                                .map(o -> o.getDynamicObject("fbasedataid").getString("rptype"))
                                .distinct().count() > 1;
                        if (!isGroupPay) {
                            continue;
                        }
                        newDrafts.stream().filter(o -> o.getDynamicObject("fbasedataid") != null)
                                .filter(o -> DraftBillUtils.isPayBill(o.getDynamicObject("fbasedataid").getString("rptype")))
                                .forEach(o -> needLockDraftIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
                        // Without draft rows, the release amount is each draft's full amount from
                        // cdm_draftbillf7, and no log id is known.
                        DynamicObjectCollection drafts = QueryServiceHelper.query("cdm_draftbillf7", "id,amount", new QFilter[]{new QFilter("id", "in", needLockDraftIds)});
                        draftIdDealAmountMap = drafts.stream()
                                .collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getBigDecimal("amount"), (o1, o2) -> o1, HashMap::new));
                        needReleaseDraftIds = needLockDraftIds;
                    } else {
                        boolean isGroupPay = draftInfoEntrys.stream()
                                .map(draft -> draft.getDynamicObject("draftbillinfo").getString("rptype"))
                                .distinct().count() > 1;
                        if (!isGroupPay) {
                            continue;
                        }
                        needReleaseDraftIds = draftInfoEntrys.stream()
                                .filter(this::isPayBill)
                                .map(v -> v.getDynamicObject("draftbillinfo").getLong("id")).collect(Collectors.toSet());
                        // With draft rows, the release amount is the row's transamount and the log
                        // id is its draftbilllogid. Duplicate draft ids keep the first row.
                        draftIdDealAmountMap = draftInfoEntrys.stream().filter(this::isPayBill)
                                .collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
                        draftIdLogIdMap = draftInfoEntrys.stream().filter(this::isPayBill)
                                .collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
                    }
                } else {
                    // 无草稿流水时按草稿金额释放
                    if (EmptyUtil.isEmpty(draftInfoEntrys)) {

                        // Outside draw, every draft on the bill is released, not only payable
                        // ones.
                        Set<Long> needLockDraftIds = new HashSet<>();
                        DynamicObjectCollection newDrafts = payBill.getDynamicObjectCollection("draftbill");
                        newDrafts.stream().filter(o -> o.getDynamicObject("fbasedataid") != null)
                                .forEach(o -> needLockDraftIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
                        DynamicObjectCollection drafts = QueryServiceHelper.query("cdm_draftbillf7", "id,amount", new QFilter[]{new QFilter("id", "in", needLockDraftIds)});
                        draftIdDealAmountMap = drafts.stream()
                                .collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getBigDecimal("amount"), (o1, o2) -> o1, HashMap::new));
                        needReleaseDraftIds = needLockDraftIds;
                    } else {
                        needReleaseDraftIds = draftInfoEntrys.stream()
                                .map(v -> v.getDynamicObject("draftbillinfo").getLong("id"))
                                .collect(Collectors.toSet());
                        draftIdDealAmountMap = draftInfoEntrys.stream()
                                .collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
                        draftIdLogIdMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
                    }

                    // 收集仅使用付票的草稿
                    Map<Long, Set<Long>> needUpdatePayDraftBillMapPay = DraftHelper.getOnlyUsePayDraftBillMap(payBill);
                    // Only this path collects payable drafts for the cas entry update in
                    // endOperationTransaction.
                    if (EmptyUtil.isNoEmpty(needUpdatePayDraftBillMapPay) && needUpdatePayDraftBillMapPay.size() > 0) {

                        needUpdatePayDraftBillMap.putAll(needUpdatePayDraftBillMapPay);
                    }

                }
                List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(10);
                for (Long releaseDraftId : needReleaseDraftIds) {
                    DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                    draftAmountLockInfo.setBillId(releaseDraftId);

                    // A missing amount becomes zero. A batch-selected bill releases its actual
                    // paid amount for every draft instead; for example, actpayamt 500 with two
                    // drafts sets 500 on both.
                    BigDecimal dealAmount = draftIdDealAmountMap.get(releaseDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(releaseDraftId);
                    if (batchRecIdList.contains(payBillId)) {
                        dealAmount = payBill.getBigDecimal("actpayamt");
                    }
                    draftAmountLockInfo.setDealAmount(dealAmount);
                    // A missing log id becomes 0. Each release is recorded as a completed
                    // endorsement.
                    Long billLogId = draftIdLogIdMap.get(releaseDraftId) == null ? 0L : draftIdLogIdMap.get(releaseDraftId);
                    draftAmountLockInfo.setBillLogId(billLogId);
                    // 背书
                    draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                    // 完成
                    draftAmountLockInfo.setOperateType(LogOperateTypeEnum.COMPLETE.getValue());
                    draftAmountLockSubInfoList.add(draftAmountLockInfo);
                }

                // A bill with nothing to release adds no lock info. The helper is called once for
                // all bills, and only when something was collected.
                if (EmptyUtil.isNoEmpty(draftAmountLockSubInfoList)) {
                    draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
                    releaseDraftAmountLockInfos.add(draftLockInfo);
                }

            }
        }
        if (!CollectionUtils.isEmpty(releaseDraftAmountLockInfos)) {
            draftLockServiceHelper.releaseOrLockDraft(releaseDraftAmountLockInfos);
        }
        return needUpdatePayDraftBillMap;
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // On rollback, the pre-validator's lock is freed and the draft lock helper rolls back.
        // This is the same helper instance that updateCompleteDraftBill used for its releases.
        this.releaseBizLock();
        draftLockServiceHelper.rollback();
    }


    /**
     * 判断是否为付票
     *
     * @param draft 草稿信息
     * @return 是否为付票
     */
    private boolean isPayBill(DynamicObject draft) {
        return DraftBillUtils.isPayBill(draft.getDynamicObject("draftbillinfo").getString("rptype"));
    }

    private DynamicObject[] querySourceBills(Long[] sourceBillIds) {
        // Returns an empty array, never null, so batchPayProcess can test for emptiness directly.
        if (EmptyUtil.isEmpty(sourceBillIds)) {
            return new DynamicObject[0];
        }

        DynamicObject[] list = BusinessDataServiceHelper.load(sourceBillIds, MetadataServiceHelper.getDataEntityType("cas_paybill"));
        if (CasHelper.isNotEmpty(list)) {
            return list;
        }
        return new DynamicObject[0];
    }

    /**
     * Maps each draft id to the endorse trade bill that covers it. Matches come directly from
     * audited endorse trade bills or, for drafts left unmatched, through endorsed receivable
     * sub-bills. A null or empty list yields an empty map.
     */
    private Map<Long, DynamicObject> queryDraftTradeBills(List<Long> draftIds) {
        if (EmptyUtil.isEmpty(draftIds)) {
            return new HashMap<>();
        }

        Map<Long, DynamicObject> draftBillIdAndTradeDyMap = new HashMap<>(16);
        // 查询已审核的背书交易单
        QFilter[] qFilters = {
                new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
                new QFilter("tradetype", "=", "endorse"),
                new QFilter("entrys.draftbill.id", "in", draftIds)
        };
        DynamicObjectCollection drafttrans = QueryServiceHelper.query("cdm_drafttradebill", "id", qFilters);
        if (CasHelper.isNotEmpty(drafttrans)) {
            // 已匹配到交易单的草稿
            Set<Long> hasMatchIdSet = new HashSet<>();
            Long[] drafttranIds = drafttrans.parallelStream().map(d -> d.getLong("id")).toArray(Long[]::new);
            DynamicObject[] drafttradfebills = BusinessDataServiceHelper.load(drafttranIds, MetadataServiceHelper.getDataEntityType("cdm_drafttradebill"));


            List<DraftTradeInfo> draftTradeInfos = new ArrayList<>(10);
            for (DynamicObject drafttradfebill : drafttradfebills) {
                long tradeBillId = drafttradfebill.getLong("id");
                // 取业务完成日期--背书业务日期
                Date bizfinishDate = drafttradfebill.getDate("bizfinishdate");
                DynamicObjectCollection entrys = drafttradfebill.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entrys) {
                    long draftBillId = entry.getDynamicObject("draftbill").getLong("id");
                    // Only rows for requested drafts are kept, since one trade bill may also hold
                    // other drafts.
                    if (!draftIds.contains(draftBillId)) {
                        continue;
                    }
                    hasMatchIdSet.add(draftBillId);
                    DraftTradeInfo draftTradeInfo = new DraftTradeInfo();
                    draftTradeInfo.setTradeBillId(tradeBillId);
                    draftTradeInfo.setBillId(draftBillId);
                    draftTradeInfo.setFinishDate(bizfinishDate);
                    draftTradeInfos.add(draftTradeInfo);
                }
            }
            // 相同草稿id分组最大值
            if (EmptyUtil.isNoEmpty(draftTradeInfos) && draftTradeInfos.size() > 0) {
                // When several trade bills cover one draft, the one with the latest finish date
                // wins. For example, finish dates on day 3 and day 5 pick the day-5 trade bill.
                Map<Long, Optional<DraftTradeInfo>> draftBillIdAndTradeMap = draftTradeInfos.stream()
                        .collect(Collectors.groupingBy(DraftTradeInfo::getBillId, Collectors.maxBy(Comparator.comparing(DraftTradeInfo::getFinishDate))));
                Map<Long, DynamicObject> draftTradeBillIdAnDyMap = Arrays.stream(drafttradfebills)
                        .collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
                for (Map.Entry<Long, Optional<DraftTradeInfo>> entry : draftBillIdAndTradeMap.entrySet()) {
                    Long draftBillId = entry.getKey();
                    Optional<DraftTradeInfo> draftTradeInfoOp = entry.getValue();
                    if (EmptyUtil.isNoEmpty(draftTradeInfoOp) && draftTradeInfoOp.isPresent()) {
                        DraftTradeInfo draftTradeInfo = draftTradeInfoOp.get();
                        Long tradeBillId = draftTradeInfo.getTradeBillId();
                        DynamicObject tradeBillDy = draftTradeBillIdAnDyMap.get(tradeBillId);
                        if (EmptyUtil.isNoEmpty(tradeBillId)) {
                            draftBillIdAndTradeDyMap.put(draftBillId, tradeBillDy);
                        }
                    }
                }

            }

            // 再查询子单据的状态
            Set<Long> allDraftIdSet = new HashSet<>(draftIds);
            // Drafts matched directly are removed, so the sub-bill lookup covers only the rest.
            allDraftIdSet.removeAll(hasMatchIdSet);
            // 直接查询子单据已上一期草稿为已背书,则是生成子票据而来的
            getSubBillTradeBill(draftBillIdAndTradeDyMap, allDraftIdSet);
        } else {
            // 直接查询子单据已上一期草稿为已背书,则是生成子票据而来的
            Set<Long> allDraftIdSet = new HashSet<>(draftIds);
            getSubBillTradeBill(draftBillIdAndTradeDyMap, allDraftIdSet);

        }
        return draftBillIdAndTradeDyMap;
    }

    private void getSubBillTradeBill(Map<Long, DynamicObject> draftBillIdAndTradeDyMap, Set<Long> allDraftIdSet) {
        // Fills the map for drafts that are endorsed cdm_receivablebill records, using
        // equaltradebillid to load the trade bill. Sub-bills whose trade bill is not found are
        // left out.
        if (EmptyUtil.isNoEmpty(allDraftIdSet) && allDraftIdSet.size() > 0) {

            DynamicObjectCollection splitBillIdColl = QueryServiceHelper.query(
                    "cdm_receivablebill",
                    "id,equaltradebillid",
                    new QFilter[]{new QFilter("id", "in", allDraftIdSet)
                            , new QFilter("draftbillstatus", "=", "endorsed")});
            if (EmptyUtil.isNoEmpty(splitBillIdColl) && splitBillIdColl.size() > 0) {

                Set<Long> splitTradeBillIdSet = splitBillIdColl.stream().map(e -> e.getLong("equaltradebillid")).collect(Collectors.toSet());
                if (EmptyUtil.isNoEmpty(splitTradeBillIdSet)) {
                    DynamicObject[] drafttradfebillsBySubBills = BusinessDataServiceHelper.load(splitTradeBillIdSet.toArray(new Object[0]),
                            MetadataServiceHelper.getDataEntityType("cdm_drafttradebill"));
                    Map<Long, DynamicObject> tradeIdAndDyMap = Arrays.stream(drafttradfebillsBySubBills)
                            .collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
                    for (DynamicObject splitBill : splitBillIdColl) {
                        long draftId = splitBill.getLong("id");
                        long equaltradebillid = splitBill.getLong("equaltradebillid");
                        DynamicObject draftTradeDy = tradeIdAndDyMap.get(equaltradebillid);
                        if (EmptyUtil.isNoEmpty(draftTradeDy)) {

                            draftBillIdAndTradeDyMap.put(draftId, draftTradeDy);
                        }
                    }
                }
            }
        }

    }

    private DynamicObject[] queryPayRecDraftF7(List<Long> draftIds) {
        if (EmptyUtil.isEmpty(draftIds)) {
            return new DynamicObject[0];
        }
        // Loads the same draft ids as cdm_payandrecdraft_f7 records. These become each bill's
        // draftbill values, and their numbers form the settlement number.
        return BusinessDataServiceHelper.load(draftIds.toArray(), MetadataServiceHelper.getDataEntityType("cdm_payandrecdraft_f7"));
    }

    private void batchLockDraftBill(DynamicObject[] payBills, List<Long> draftIds, DynamicObject[] payDraftF7s, Map<Long, DynamicObject> draftBillIdAndTradeMap) {
        // For each bill, every draft's trade bill is linked through a BOTP relation saved in its
        // own transaction. All selected drafts become the bill's draftbill values, their numbers
        // are joined into settletnumber (D1 and D2 give "D1,D2"), and draft rows are filled. Every
        // bill gets every draft.
        for (DynamicObject payBill : payBills) {
            for (Long draftId : draftIds) {
                DynamicObject tradeBill = draftBillIdAndTradeMap.get(draftId);
                if (EmptyUtil.isNoEmpty(tradeBill)) {
                    // 新增-增加botp关联关系
                    try (TXHandle h = TX.requiresNew()) {
                        // Saved in a new transaction, so the relation persists apart from the
                        // payment transaction. batchDraftBillRollBack deletes the relations of
                        // these trade bills when payment fails.
                        CasBotpHelper.saveRelation(DBRouteConst.TMC, payBill, tradeBill);
                    }

                }
            }
            // 生成草稿F7
            DynamicObjectCollection draftDataColl = MultiBaseDataHelper
                    .generateMultiPropValue(payBill, "draftbill", payDraftF7s);
            payBill.set("draftbill", draftDataColl);
            // 将草稿号拼接并设置至结算号
            String settleNumber = Arrays.stream(payDraftF7s).map(draft -> draft.getString("draftbillno")).collect(Collectors.joining(","));
            payBill.set("settletnumber", settleNumber);
            // The joined string is passed through subStringPropMaxLenth, since its length grows
            // with the number of drafts.
            DynamicObjectHelper.subStringPropMaxLenth(payBill, "settletnumber");
            this.fillBillDraftInfoEntry(payBill, draftBillIdAndTradeMap);
        }
    }

    /**
     * 保存草稿交易序列
     *
     * @param data 草稿数据
     */
    private void fillBillDraftInfoEntry(DynamicObject data, Map<Long, DynamicObject> draftBillIdAndTradeMap) {
        // Rows are added only when the bill has drafts but no draft rows yet, so rows already
        // present are kept as they are.
        DynamicObjectCollection entrys = data.getDynamicObjectCollection("cas_draftinfo");
        DynamicObjectCollection newDrafts = data.getDynamicObjectCollection("draftbill");
        // 是否从付款登记选票中批量选票
        boolean isFromBatchSelect = false;
        if (EmptyUtil.isNoEmpty(batchRecIdList) && batchRecIdList.size() > 0) {
            if (batchRecIdList.contains(data.getLong("id"))) {
                isFromBatchSelect = true;
            }
        }
        // 只有新增草稿但没有草稿流水，则采用默认逻辑填充草稿分录
        if (EmptyUtil.isNoEmpty(newDrafts) && newDrafts.size() > 0
                && (EmptyUtil.isEmpty(entrys) || entrys.size() == 0)) {
            // 获取订单实付总额
            BigDecimal actpayamt = data.getBigDecimal("actpayamt");
            // srcbillindex is the draft's position in the draftbill collection, counting entries
            // whose draft is empty. For example, the third draft gets 2.
            for (int i = 0; i < newDrafts.size(); i++) {
                DynamicObject newDraft = newDrafts.get(i);
                DynamicObject fbasedataid = newDraft.getDynamicObject("fbasedataid");
                if (EmptyUtil.isNoEmpty(fbasedataid)) {
                    DynamicObject cas_draftinfo = entrys.addNew();
                    // A batch-selected bill puts its whole actual paid amount on each row.
                    // Otherwise each row takes the draft's own amount.
                    if (isFromBatchSelect) {
                        cas_draftinfo.set("transamount", actpayamt);
                    } else {
                        cas_draftinfo.set("transamount", fbasedataid.getBigDecimal("amount"));
                    }
                    cas_draftinfo.set("paybillcurrency", fbasedataid.getDynamicObject("currency").getLong("id"));
                    cas_draftinfo.set("draftbillinfo", fbasedataid);
                    cas_draftinfo.set("srcbillindex", i);
                    // 填充草稿单对应操作日志id
                    long draftbillId = fbasedataid.getLong("id");
                    DynamicObject tradeBill = draftBillIdAndTradeMap.get(draftbillId);
                    if (EmptyUtil.isNoEmpty(tradeBill)) {
                        DynamicObjectCollection draftTradeEntrys = tradeBill.getDynamicObjectCollection("entrys");
                        // The first billlogid on the trade bill row for this draft becomes the
                        // row's log id. It is also added to updateBillLogIdSet for
                        // endOperationTransaction.
                        List<Long> draftBillLogList = draftTradeEntrys.stream().filter(e -> draftbillId == (e.getDynamicObject("draftbill").getLong("id")))
                                .map(entry -> entry.getLong("billlogid")).collect(Collectors.toList());
                        if (EmptyUtil.isNoEmpty(draftBillLogList)) {
                            Long draftBillLogId = draftBillLogList.get(0);
                            cas_draftinfo.set("draftbilllogid", draftBillLogId);
                            this.updateBillLogIdSet.add(draftBillLogId);
                        }

                    }
                }
            }
        }
    }

    private void batchDraftBillRollBack(DynamicObject[] payBills, List<Long> draftIds, DynamicObject[] draftTradeBills) {
        // Undoes batchLockDraftBill after a failed payment. The cdm LockDraftService is asked,
        // with the lock info as JSON, to release all selected drafts for every bill. The BOTP
        // relations of each trade bill are then deleted, each in its own transaction.
        List<DraftLockInfo> lockInfoList = new ArrayList<>(payBills.length);
        for (DynamicObject payBill : payBills) {
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            draftLockInfo.setSourceBillId(payBill.getLong("id"));
            draftLockInfo.setSourceBillType(payBill.getDataEntityType().getName());
            draftLockInfo.getReleaseBillIdList().addAll(draftIds);
            lockInfoList.add(draftLockInfo);
        }
        DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService",
                "lockOrReleaseBill", new Object[]{JSON.toJSONString(lockInfoList)});
        for (DynamicObject tradeBill : draftTradeBills) {
            try (TXHandle h = TX.requiresNew()) {
                CasBotpHelper.deleteRation("cas_paybill", new Long[]{}, tradeBill.getLong("id"));
            }

        }
    }

    /**
     * 批量更新单据状态、确认付款时间、收银员
     *
     * @param paybills 付款单
     */
    private void batchUpdateValue(DynamicObject[] paybills, DynamicObject draftBill,
                                  boolean isEntrust, Map<Long, Long> sourcePayBillIds, Map<Long, Date> payBillDates) {
        Map<String, String> params = this.getOption().getVariables();
        //系统参数-外币业务处理方式
        String cs1046 = params.get("cs1046") != null ? params.get("cs1046") : "";
        boolean isFromCdm = params.containsKey("draftbillno");
        boolean endorse = params.containsKey("endorse");
        long currUserId = RequestContext.get().getCurrUserId();
        Map<String, Object> paydateMap = null;
        // The source-bill pass reads selectpaydate for the source bills' orgs. The other
        // parameters below always use orgIds of the selected bills.
        if (isEntrust) {
            Set<Long> sourceOrgIds = Arrays.stream(paybills).parallel()
                    .filter(d -> CasHelper.isNotEmpty(d.getDynamicObject("org")) && CasHelper.isNotEmpty(d.getDynamicObject("org").getLong("id")))
                    .map(d -> d.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
            paydateMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(sourceOrgIds), "selectpaydate");
        } else {
            paydateMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIds), "selectpaydate");
        }
        Map<String, Object> syncBookDate = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIds), "cs1052");
        Map<Long, DynamicObject> initCashes = InitCashHelper.getCashInitByOrgs(orgIds);
        Map<String, Object> orgParamMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIds), "cs105");
        Date payDate;
        for (DynamicObject paybill : paybills) {
            String sourceBillType = paybill.getString("sourcebilltype");
            // Pay date choice: bei_intelpay and cas_claimcenterbill bills call confirmPayDate with
            // the extra false argument, fca_transupbill keeps an existing pay date, and the rest
            // use plain confirmPayDate. A null result leaves the current date in place.
            if ("bei_intelpay".equals(sourceBillType) || "cas_claimcenterbill".equals(sourceBillType)) {
                payDate = PaymentPayHelper.confirmPayDate(paybill, cs1046, params, paydateMap, false);
            } else if ("fca_transupbill".equals(sourceBillType) && EmptyUtil.isNoEmpty(paybill.getDate("paydate"))) {
                payDate = paybill.getDate("paydate");
            } else {
                payDate = PaymentPayHelper.confirmPayDate(paybill, cs1046, params, paydateMap);
            }
            if (payDate != null) {
                paybill.set("paydate", payDate);
            }
            // Every bill in the pass becomes PAY with the current user as cashier, whichever
            // branch chose its date.
            paybill.set("billstatus", BillStatusEnum.PAY.getValue());
            paybill.set("cashier", currUserId);
            // 如果来源自CDM生单的付款单，则直接为付款单添加对应草稿分录及相关信息
            if (isFromCdm && !endorse) {
                // For a CDM call that is not an endorsement, the loaded draft becomes the single
                // draftbill value. The settlement number comes from drafteNoText when given,
                // otherwise from the draft number, and a draft row is added only if none exists
                // for that draft.
                DynamicObjectCollection draftColl = MultiBaseDataHelper
                        .generateMultiPropValue(paybill, "draftbill", new DynamicObject[]{draftBill});
                paybill.set("draftbill", draftColl);
                // 草稿号
                String drafteNoText = (params.containsKey("drafteNoText") && EmptyUtil.isNoEmpty(params.get("drafteNoText"))) ? params.get("drafteNoText") : draftBill.getString("draftbillno");
                paybill.set("settletnumber", drafteNoText);
                DynamicObjectCollection draftInfoEntries = paybill.getDynamicObjectCollection("cas_draftinfo");
                Set<Object> draftIdSet = draftInfoEntries.stream()
                        .map(draft -> draft.getDynamicObject("draftbillinfo").getPkValue())
                        .collect(Collectors.toSet());
                if (!draftIdSet.contains(draftBill.getPkValue())) {
                    DraftHelper.addCasDraftInfoEntry(draftInfoEntries, draftBill);
                }
            }
            // 更新分录实付金额
            PaymentPayHelper.updateEntryDpAmt(paybill);
            // 有实际交易日期时以其为付款日期
            Date actDate = paybill.getDate("acttradedate");
            // An actual trade date overrides the pay date chosen above.
            if (actDate != null) {
                paybill.set("paydate", actDate);
            }

            // 转付款单使用对应付款单的付款日期
            if (isEntrust) {
                // For source bills, the id is looked up in sourcePayBillIds to find the transfer
                // bill, whose pre-computed pay date overrides everything. For example, source 10
                // mapped to transfer 20 takes the date stored for 20.
                Long sourceId = paybill.getLong("id");
                Long payBillId = sourcePayBillIds.get(sourceId);
                Date date = payBillDates.get(payBillId);
                if (date != null) {
                    paybill.set("paydate", date);
                }
            }

            // 设置各种业务日期
            DynamicObject org = paybill.getDynamicObject("org");
            long orgId = CasHelper.isEmpty(org) ? 0L : org.getLong("id");

            // Book dates come from the final pay date, so this step must follow every pay date
            // override above.
            BookDateHelper.payBookDate(syncBookDate, initCashes, paybill, paybill.getDate("paydate"), orgParamMap);

        }
        // Computed for the whole pass and kept in the field, so the journal builder in
        // batchPayProcess uses these dates.
        arapBookDateMap = ArapBookDateHelper.getArapBookDateByBills(paybills);
        ArapBookDateHelper.applyArapBookDateToBills(paybills, arapBookDateMap);

        // 设置退款相关金额字段
        RefundHelper.setSomeRefundAmtFields(paybills, "cas_paybill");

        // Saved here so status and dates are stored before write-back and journals.
        // batchPayProcess writes the bills again with an update at its end.
        SaveServiceHelper.save(paybills);
    }

    /**
     * 设置外币差异支付
     *
     * @param paybills  付款单单据
     * @param agreeRate 协议汇率
     * @param dpAmtStr  收款金额
     * @param fee       费用支出
     */
    private void diffCurPay(DynamicObject[] paybills, String agreeRate, String dpAmtStr, String fee) {
        // 收款金额
        BigDecimal dpAmt = new BigDecimal(dpAmtStr);
        // dpAmtStr is parsed before the loop, so it must be numeric even if no bill is
        // cross-currency. Bills without isdiffcur are left unchanged.
        for (DynamicObject paybill : paybills) {
            if (!paybill.getBoolean("isdiffcur")) {
                continue;
            }
            // 设置收款金额和协议汇率
            paybill.set("dpamt", dpAmt);
            paybill.set("agreedrate", agreeRate);
            // 设置费用金额
            paybill.set("fee", fee);
            // 获取收款汇率
            BigDecimal dpEcr = paybill.getBigDecimal("dpexchangerate");
            DynamicObject baseCy = paybill.getDynamicObject("basecurrency");
            String dpQta = paybill.getString("dppayquotation");
            // The local received amount is the received amount converted with the bill's received
            // rate and quotation, rounded to the base currency's amount precision.
            BigDecimal dpLocalAmt = QuotationHelper.callToCurrency(dpAmt, dpEcr, dpQta, baseCy.getInt("amtprecision"));
            BigDecimal localAmt = paybill.getBigDecimal("localamt");
            // Exchange gain or loss is localamt minus that converted amount. For example, 7000
            // minus 6950 gives 50.
            paybill.set("dplocalamt", dpLocalAmt);
            // 设置汇兑损益
            paybill.set("lossamt", localAmt.subtract(dpLocalAmt));
            // 更新核销、未核销金额
            updateMatchAmt(paybill);
        }
    }

    /**
     * 设置付款费用支出
     *
     * @param paybills         付款单
     * @param singleStreamStr  是否合流
     * @param feeStr           费用支出
     * @param feeactbankStr    费用收款银行
     * @param feecurrencyStr   费用收款币别
     * @param feepaydateStr    费用收款日期
     */
    private void payFeePay(DynamicObject[] paybills, String singleStreamStr, String feeStr, String feeactbankStr, String feecurrencyStr, String feepaydateStr) {
        // 获取费用支出
        BigDecimal fee = new BigDecimal(feeStr);
        // 是否合流
        boolean isSingle = Boolean.parseBoolean(singleStreamStr);
        // 费用收款日期
        Date feePayDate = StringUtils.isNoneBlank(feepaydateStr) ?
                DateUtils.stringToDate(feepaydateStr, "yyyy-MM-dd HH:mm:ss") : null;
        // 费用收款银行
        DynamicObject bank = (CasHelper.isNotEmpty(feeactbankStr)) && (Long.parseLong(feeactbankStr) != 0) ?
                BusinessDataServiceHelper.loadSingle(feeactbankStr, "bd_accountbanks") : null;
        // 费用收款币别
        DynamicObject feeCurrency = (CasHelper.isNotEmpty(feecurrencyStr)) && (Long.parseLong(feecurrencyStr) != 0) ?
                BusinessDataServiceHelper.loadSingle(feecurrencyStr, "bd_currency") : null;

        // feeStr must be numeric. The bank and currency are loaded only when their id string is
        // non-empty and not 0, and the fee date is parsed as yyyy-MM-dd HH:mm:ss or left null.
        // Every bill then gets the same fee settings.
        for (DynamicObject paybill : paybills) {
            // 设置费用收款日期
            paybill.set("feepaydate", feePayDate);
            // 是否合流
            paybill.set("singlestream", isSingle);
            // 费用金额
            paybill.set("fee", fee);
            // 费用收款银行
            paybill.set("feeactbank", bank);
            // 费用收款币别
            paybill.set("feecurrency", feeCurrency);
            // Total paid equals dpamt when single stream is on or the receiver bears the fee,
            // otherwise dpamt plus the fee. For example, dpamt 1000 and fee 10 give 1000 or 1010.
            String feepayerPay = paybill.getString("feepayer");
            // 设置付款总金额
            if (isSingle || FeePayerEnum.REC.getValue().equals(feepayerPay)) {
                paybill.set("totalpayamt", paybill.getBigDecimal("dpamt"));
            } else {
                paybill.set("totalpayamt", paybill.getBigDecimal("dpamt").add(fee));
            }
            // 更新核销、未核销金额
            updateMatchAmt(paybill);
        }
    }

    /**
     * 设置结算汇率
     *
     * @param paybills 付款单单据
     * @param dpchr    结算汇率
     */
    private void exChgRatePay(DynamicObject[] paybills, String dpchr) {
        // Applies only when the rate is non-blank and not zero, so "0.00" does nothing.
        // Cross-currency bills keep their own exchangerate and take only the received rate;
        // amounts and unmatched amounts are then recalculated.
        if (StringUtils.isNotBlank(dpchr) && BigDecimal.ZERO.compareTo(new BigDecimal(dpchr)) != 0) {
            for (DynamicObject paybill : paybills) {
                paybill.set("dpexchangerate", dpchr);
                if (!paybill.getBoolean("isdiffcur")) {
                    paybill.set("exchangerate", dpchr);
                }
                // 计算金额
                PaymentFillPropHelper.calculateAmt(paybill, false);
                // 更新核销、未核销金额
                updateMatchAmt(paybill);
            }
        }
    }

    /**
     * 更新单据的未核销金额及结清状态
     *
     * @param payBill 付款单
     */
    private void updateMatchAmt(DynamicObject payBill) {
        // Unmatched paid is dpamt minus matchamountpay, plus the fee when the payer bears it
        // outside single stream. Unmatched received is dpamt minus matchamountrec, minus the fee
        // when the receiver bears it outside single stream.
        boolean isSingle = payBill.getBoolean("singlestream");
        BigDecimal fee = payBill.getBigDecimal("fee");
        String feepayer = payBill.getString("feepayer");

        // 付款所得
        BigDecimal matchAmountPay = payBill.getBigDecimal("matchamountpay");
        BigDecimal umMatchPay = payBill.getBigDecimal("dpamt").subtract(matchAmountPay);
        if (!isSingle && !FeePayerEnum.REC.getValue().equals(feepayer)) {
            umMatchPay = umMatchPay.add(fee);
        }
        // 更改单据状态，如果当前还有未核销金额，但是已核销金额不为0则认为是 2-未结清
        if (BigDecimal.ZERO.compareTo(umMatchPay) != 0 && BigDecimal.ZERO.compareTo(matchAmountPay) != 0) {
            // 设置单据状态-2,未结清
            payBill.set("matchflag", AutoMatchFlagEnum.SOME.getValue());
        }
        // Example: dpamt 1000, matched 200, fee 10 borne by the payer gives unmatched paid 810,
        // and since 810 and 200 are both non-zero, matchflag becomes 2. This method only ever sets
        // the flag to 2 and never clears it.
        payBill.set("unmatchamountpay", umMatchPay);
        // 收款所得
        BigDecimal matchAmountRec = payBill.getBigDecimal("matchamountrec");
        BigDecimal umMatchRec = payBill.getBigDecimal("dpamt").subtract(matchAmountRec);
        if (!isSingle && FeePayerEnum.REC.getValue().equals(feepayer)) {
            umMatchRec = umMatchRec.subtract(fee);
        }
        // Example: dpamt 1000, nothing matched, fee 10 borne by the receiver gives unmatched
        // received 990. No flag is set, because the matched amount is zero.
        payBill.set("unmatchamountrec", umMatchRec);
        // 更改单据状态，如果当前还有未核销金额，但是已核销金额不为0则认为是 2-未结清
        if (BigDecimal.ZERO.compareTo(umMatchRec) != 0 && BigDecimal.ZERO.compareTo(matchAmountRec) != 0) {
            // 设置单据状态-2,未结清
            payBill.set("matchflag", AutoMatchFlagEnum.SOME.getValue());
        }
    }

    private Map<Long, Date> getPayDates(DynamicObject[] paybills) {
        // Computes each selected bill's pay date before any processing, using the same
        // confirmPayDate choice as batchUpdateValue except for the fca_transupbill case. An actual
        // trade date wins and is also written onto the bill. The result lets source bills take
        // their transfer bill's date.
        Map<Long, Date> result = new HashMap<Long, Date>(16);
        if (CasHelper.isEmpty(paybills)) {
            return result;
        }
        // Depends on orgIds being filled already.
        Map<String, Object> paydateMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIds), "selectpaydate");
        Map<String, String> params = this.getOption().getVariables();
        //系统参数-外币业务处理方式
        String cs1046 = params.get("cs1046") != null ? params.get("cs1046") : "";
        for (DynamicObject paybill : paybills) {
            Date payDate;
            String sourceBillType = paybill.getString("sourcebilltype");
            if ("bei_intelpay".equals(sourceBillType) || "cas_claimcenterbill".equals(sourceBillType)) {
                payDate = PaymentPayHelper.confirmPayDate(paybill, cs1046, params, paydateMap, false);
            } else {
                payDate = PaymentPayHelper.confirmPayDate(paybill, cs1046, params, paydateMap);
            }
            // 有实际交易日期时以其为付款日期
            Date actDate = paybill.getDate("acttradedate");
            if (actDate != null) {
                paybill.set("paydate", actDate);
                payDate = actDate;
            }

            result.put(paybill.getLong("id"), payDate);
        }
        return result;
    }

    /**
     * 更新cdm承兑类型付款单的结算状态
     */
    private void promissoryUpdateMatchFlag(DynamicObject[] paybills, Map<Long, Boolean> promissoryCdmParamMap,
                                           Map<Long, Set<Long>> promissoryTargetIdMap) {

        Date today = DateUtils.getDataFormat(new Date(), true);
        // Here a bill counts as CDM-sourced when draftbillno or bizFinishDate is present, a wider
        // test than the draftbillno-only check in batchUpdateValue.
        boolean isFromCdm = operateOption.containsVariable("draftbillno") || operateOption.containsVariable("bizFinishDate");
        boolean isCdmNearPromissory = false;
        if (isFromCdm) {
            isCdmNearPromissory = isCdmNearPromissory();
        }

        for (DynamicObject paybill : paybills) {
            if (!isPromissory(paybill)) {
                continue;
            }
            // 部分结清、全部结清、错误状态不处理
            String matchflag = paybill.getString("matchflag");
            // Bills already partly settled, fully settled or in error keep their flag.
            if (AutoMatchFlagEnum.SOME.getValue().equals(matchflag)
                    || AutoMatchFlagEnum.ALL.getValue().equals(matchflag)
                    || AutoMatchFlagEnum.ERROR.getValue().equals(matchflag)) {
                continue;
            }

            Boolean enableCasPromissory = promissoryCdmParamMap.getOrDefault(DynamicObjectHelper.getPk(paybill, "org"), false);
            // 未开启 cas 承兑，直接设未结清
            if (!enableCasPromissory) {
                // Without the CAS promissory parameter, the flag is simply NONE.
                paybill.set("matchflag", AutoMatchFlagEnum.NONE.getValue());
            } else {
                // 开启cas承兑，需要判断单据来源
                if (isFromCdm) {
                    // 若单据来源为CDM生成，根据是否为近期承兑设置结算状态
                    String newMatchFlag = isCdmNearPromissory ? AutoMatchFlagEnum.NONE.getValue() : AutoMatchFlagEnum.NONEED.getValue();
                    // CDM-sourced bills get NONE for near acceptance and NONEED otherwise, from
                    // one decision made for the whole operation.
                    paybill.set("matchflag", newMatchFlag);

                } else {
                    // 若单据来源为cas生成，则根据流水对应的草稿单据是近期承兑还是远期承兑进行筛选
                    List<DynamicObject> draftBillList = paybill.getDynamicObjectCollection("draftbill").stream()
                            .map(d -> d.getDynamicObject("fbasedataid")).collect(Collectors.toList());

                    List<DynamicObject> draftBills = DraftHelper.transferPromissoryList(draftBillList);

                    // CAS-sourced bills get NONE when all drafts are near and NONEED when all are
                    // far. A mix leaves the flag unchanged, and a bill with no promissory drafts
                    // gets NONE, because allMatch on an empty list is true.
                    if (draftBills.stream().allMatch(d -> DraftHelper.isNearPromissory(today, d, promissoryTargetIdMap))) {
                        paybill.set("matchflag", AutoMatchFlagEnum.NONE.getValue());
                    } else if (draftBills.stream().allMatch(d -> DraftHelper.isFarPromissory(today, d, promissoryTargetIdMap))) {
                        paybill.set("matchflag", AutoMatchFlagEnum.NONEED.getValue());
                    }
                }

            }
        }
    }

    /**
     * 判断CDM来源付款单是否为近期承兑：带cdmbook参数，或业务完成日期不晚于今天
     *
     * @return 是否为近期承兑
     */
    private boolean isCdmNearPromissory() {
        // cdmbook forces near. Otherwise bizFinishDate, parsed as yyyy-MM-dd, must be on or before
        // today: a finish date equal to today counts as near, and a missing one as far.
        if (getOption().containsVariable("cdmbook")) {
            return true;
        }
        boolean isNearPromissory = false;
        String bizFinishDateStr = getOption().getVariableValue("bizFinishDate", "");
        if (EmptyUtil.isNoEmpty(bizFinishDateStr)) {
            Date issuedate = DateUtils.stringToDate(bizFinishDateStr, "yyyy-MM-dd");
            Date today = DateUtils.getDataFormat(new Date(), true);
            isNearPromissory = issuedate.compareTo(today) <= 0;
        }
        return isNearPromissory;
    }

    /**
     * 判断承兑类型付款单是否做账
     *
     * @param payBill CAS付款单
     * @return 是否做账
     */
    private boolean promissoryNeedBillBook(DynamicObject payBill, Map<Long, Boolean> promissoryCdmParamMap,
                                           Map<Long, Set<Long>> promissoryTargetIdMap) {

        // Decision order: CDM with cdmbook books; CAS-sourced without the CAS promissory parameter
        // books; CAS-sourced with it books only when every draft is near acceptance; CDM without
        // cdmbook never books.
        boolean isFromCdm = getOption().getVariables().containsKey("draftbillno");
        boolean cdmBook = getOption().getVariables().containsKey("cdmbook");
        // 单据来源为CDM且指定记账，则做账
        if (isFromCdm && cdmBook) {
            return true;
        }

        Long orgId = DynamicObjectHelper.getPk(payBill, "org");
        // 单据来源为CAS，且未开启cas票据管理，则全部记账簿
        if (!isFromCdm && !promissoryCdmParamMap.getOrDefault(orgId, false)) {
            return true;
        }

        // 单据来源为CAS，草稿全部为近期承兑时才做账
        if (!isFromCdm) {
            List<DynamicObject> draftBillList = payBill.getDynamicObjectCollection("draftbill").stream()
                    .map(d -> d.getDynamicObject("fbasedataid")).collect(Collectors.toList());

            List<DynamicObject> draftBills = DraftHelper.transferPromissoryList(draftBillList);
            return draftBills.stream().allMatch(d -> DraftHelper.isNearPromissory(d, promissoryTargetIdMap));
        }

        return false;
    }

    /**
     * 判断是否做账
     *
     * @param payBill           CAS付款单
     * @param notBookSettleTypes 不做账的结算类型
     * @return 是否做账
     */
    private boolean needBillBook(DynamicObject payBill, Set<String> notBookSettleTypes,
                                 Map<Long, Boolean> promissoryCdmParamMap,
                                 Map<Long, Set<Long>> promissoryTargetIdMap) {
        // 判断票据是否为近期承兑
        String bizFinishDate = getOption().getVariableValue("bizFinishDate", "");
        // A bizFinishDate on or before today makes any promissory bill bookable, whatever its
        // drafts.
        boolean isNearPromissory = false;
        if (EmptyUtil.isNoEmpty(bizFinishDate)) {
            Date issuedate = DateUtils.stringToDate(bizFinishDate, "yyyy-MM-dd");
            Date today = DateUtils.getDataFormat(new Date(), true);
            isNearPromissory = issuedate.compareTo(today) <= 0;
        }
        boolean isPromissory = isPromissory(payBill);
        // 近期承兑需做账
        if (isPromissory && isNearPromissory) {
            return true;
        }

        // Promissory bills then follow the CAS-sourced rules of promissoryNeedBillBook: book when
        // the org lacks the CAS promissory parameter, else only when every draft is near
        // acceptance.
        Long orgId = DynamicObjectHelper.getPk(payBill, "org");
        // 承兑票据但未开启cas承兑参数，则做账
        if (isPromissory && !promissoryCdmParamMap.getOrDefault(orgId, false)) {
            return true;
        }

        // 承兑票据全部为近期时做账
        if (isPromissory) {
            List<DynamicObject> drafts = payBill.getDynamicObjectCollection("draftbill").stream()
                    .map(d -> d.getDynamicObject("fbasedataid")).collect(Collectors.toList());

            List<DynamicObject> draftBills = DraftHelper.transferPromissoryList(drafts);
            return draftBills.stream().allMatch(d -> DraftHelper.isNearPromissory(d, promissoryTargetIdMap));
        }

        // 其他票据，需要根据单据的结算类型进行筛选
        DynamicObject settleType = payBill.getDynamicObject("settletype");
        // Other bills are booked unless their settlement type is in the excluded set. A bill with
        // no settle type is not booked.
        return settleType != null && !notBookSettleTypes.contains(settleType.getString("settlementtype"));
    }

    /**
     * 非CDM来源时，按botp关联关系查询承兑类型付款单草稿对应的交易单
     *
     * @return 草稿id与目标交易单id的映射
     */
    private Map<Long, Set<Long>> getPromissoryTargetIdMap(DynamicObject[] paybills,
                                                          Map<Long, Boolean> billBookJournalParamMap) {

        // CDM calls, marked by draftbillno or a non-empty bizFinishDate, need no lookup and get an
        // empty map. Otherwise draft ids of promissory bills in journal-enabled orgs are mapped
        // through BOTP relations from cdm_payablebill to cdm_drafttradebill.
        boolean isFromCdm = getOption().getVariables().containsKey("draftbillno") ||
                EmptyUtil.isNoEmpty(getOption().getVariableValue("bizFinishDate", ""));
        if (isFromCdm) {
            // 单据本身由CDM过来，此处不作特殊处理
            return new HashMap<>(0);
        } else {
            // 仅处理承兑类型的单据
            Set<Long> draftIds = Arrays.stream(paybills).filter(p -> isPromissory(p)
                            && billBookJournalParamMap.getOrDefault(DynamicObjectHelper.getPk(p, "org"), false))
                    .flatMap(p -> p.getDynamicObjectCollection("draftbill").stream())
                    .map(d -> d.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());

            if (EmptyUtil.isEmpty(draftIds)) {
                return new HashMap<>(0);
            }
            return CasBotpHelper.getDirtTargetBillIds("cdm_payablebill", "cdm_drafttradebill", draftIds);

        }
    }

    private boolean isPromissory(DynamicObject payBill) {
        // This test filters every promissory branch in the class, so changing it changes the
        // booking and match-flag rules together.
        DynamicObject settleType = payBill.getDynamicObject("settletype");
        return BaseDataHelper.isPromissory(settleType);
    }

}
