/*
 * Confirms receipt for receipt bills through the operation plug-in lifecycle. Before the
 * transaction it takes one mutex lock per bill. Inside the transaction it fills draft data,
 * receive and book dates, books journals, generates pay bills, marks the bills paid, saves them
 * and queues source-bill write-backs. After the transaction it handles proxy push, intermediate
 * bills, voucher checks, draft receivable types and the operation log. When the transaction ends
 * it starts a global distributed write-back, whose commit callback may run auto refund, and it
 * then locks or completes draft amounts. Instance fields carry state across these callbacks:
 * succLockSet holds the locks taken and is emptied by releaseBizLock, and batchRecIdList is parsed
 * in beginOperationTransaction and read by the later draft steps.
 */
package kd.fi.cas.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxBranch;
import kd.bos.kdtx.common.invoke.DtxGlobalResult;
import kd.bos.kdtx.common.invoke.DtxResult;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.ArapBookDateHelper;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.helper.VoucherCheckHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.RecBillBookJournalbuilder;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.factory.RecBillFactory;
import kd.fi.cas.business.opservice.helper.ProxyRecHelper;
import kd.fi.cas.business.opservice.helper.RecBillSupDivideHelper;
import kd.fi.cas.business.opservice.helper.RecSaleServiceHelper;
import kd.fi.cas.business.opservice.helper.ReceServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.business.pojo.RecParam;
import kd.fi.cas.business.refund.RefundService;
import kd.fi.cas.business.service.oplog.OpLogFactory;
import kd.fi.cas.business.service.oplog.recoplog.IRecBillOpLog;
import kd.fi.cas.business.writeback.RecWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.xnyos.XnyosRecHotHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.enums.LogBizStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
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
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.opplugin.helper.BillOperateHelper;
import kd.fi.cas.params.ParamMap;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.fi.cas.validator.rec.RecBillWriteBackValidator;
import kd.fi.cas.validator.recchg.RecBillRecValidator;

/**
 * Several fields are written in one lifecycle callback and read in another, so their contents
 * depend on the earlier callbacks of the same instance having run; for example batchRecIdList
 * stays empty unless beginOperationTransaction found a batchselect variable.
 */
public class ReceivRecOp extends AbstractOperationServicePlugIn {

    /** 单据操作服务 */
    protected IOpService service = RecBillFactory.getRecService();
    
    /** 参数 */
    protected ParamMap param = new ParamMap();
    
    /**
     * Failures in agent relation saving, divide handling, intermediate bill generation, draft
     * updates, op logging and refund calls are written here and the operation carries on, so these
     * steps never stop the confirmation.
     */
    private static final Log logger = LogFactory.getLog(ReceivRecOp.class);

    /** 应收应付记账日期 */
    private Map<Long,Date> arapBookDateMap = new HashMap<>();
    /** 日记账服务 */
    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
    /** 成功加锁集合*/
    private Set<String> succLockSet = new HashSet<>();
    /** 票据锁定服务**/
    private DraftLockServiceHelper draftLockServiceHelper;
    /** 批量选票收款单id**/
    private List<Long> batchRecIdList = new ArrayList<Long>(16);
    
    /**
     * The same helper instance does the draft locking in endOperationTransaction and
     * lockSelectDraftAmount and the rollback in rollbackOperation.
     */
    public ReceivRecOp() {
        this.draftLockServiceHelper = new DraftLockServiceHelper();
    }
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // This list decides which fields are loaded on the bills. getFieldKeys replays this method
        // to reload bills inside the distributed-transaction callback, so any field read later in
        // this class must be added here or come from service.getSelector.
        List<String> lst = e.getFieldKeys();
        lst.addAll(service.getSelector());
        lst.add("settletype");
        lst.add("billno");
        lst.add("sourcebilltype");
        lst.add("txt_description");
        lst.add("txt_description_tag");
        lst.add("cas_draftinfo");
        lst.add("transamount");
        lst.add("draftbillinfo");
        lst.add("draftbilllogid");
        lst.add("actrecamt");
        lst.add("recbillcurrency");
        lst.add("bookdate");
        lst.add("hotaccount");
        lst.add("sourcebillid");
        lst.add("transbillid");
        lst.add("e_sourcebillid");
        lst.add("e_sourcebillentryid");
        lst.add("matchflag");
        lst.add("ebankcheckflag");
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The operate option variables are copied into param before service.prepare runs, so
        // draftids, draftbillno and batchselect, which beginOperationTransaction reads through
        // param, come from the caller's option variables.
        param.getParams().putAll(this.operateOption.getVariables()); 
        service.prepare(e.getDataEntities(), param);
        // 收款单校验
        e.getValidators().add(new RecBillRecValidator(journalServiceAdapter));
        // 校验是否能操作
        e.addValidator(new RecBillWriteBackValidator(WriteBackOperateEnum.RECEIVEVALIDATE));
    }
    
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Each lock key is "rec" followed by the bill id and maps to the bill number used in error
        // text; for example id 1001 with bill number SK01 becomes key rec1001 -> SK01.
        // Collectors.toMap without a merge function throws IllegalStateException if two entities
        // share an id.
        Map<String,String> mapOfIdAndbillno = Arrays.stream(e.getDataEntities()).filter(Objects::nonNull)
                .collect(Collectors.toMap(item->"rec"+item.getString("id"),
                        item->item.getString("billno")));
        Set<String> idSet = mapOfIdAndbillno.keySet();
        StringJoiner errorMsg = new StringJoiner(";");
        List<String> requestIds = new ArrayList<>();
        List<String> requestFailIds = new ArrayList<>();
        // The same lock type and the entity name cas_recbill are used in releaseBizLock, and they
        // must stay equal there so that the release matches the request.
        String billType = "reclockcas_recbill";
        try {
            List<String> billids = new ArrayList<>(idSet);
            // The returned map holds one success flag per requested key; keys are split into
            // acquired and refused lists below.
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(billids, "cas_recbill", billType);
            // 按加锁结果分类
            for (Map.Entry<String, Boolean> next : lockResultMap.entrySet()) {
                String key = next.getKey();
                if (next.getValue()) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }
            // 加锁成功集合 释放用
            succLockSet.addAll(requestIds);
            if(!requestFailIds.isEmpty()){
                for(String requestFailId: requestFailIds){
                    String billno = mapOfIdAndbillno.get(requestFailId);
                    errorMsg.add(String.format(ResManager.loadKDString("单据“%s”已被锁定，请稍后再试。","ReceivErrorCode_25", "fi-cas-business", new Object[0]),billno));
                }
            }
        } catch (Exception ex) {
            logger.error("to get lock Exception is:", ex);
            // 加锁成功集合
            succLockSet.addAll(requestIds);
            errorMsg.add(ResManager.loadKDString("单据加锁失败，请稍后再试。","ReceivErrorCode_33", "fi-cas-business", new Object[0]));
        }
        // Locking is all or nothing: any refusal or exception releases every lock this instance
        // holds and aborts the whole operation with the joined messages, for example two refused
        // bills give one message with two parts separated by ";".
        if (errorMsg.length() > 0) {
            releaseBizLock();
            throw new KDBizException(errorMsg.toString());
        }
    }

    

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        // When no lock was taken, or the locks were already freed by a failed lock attempt or a
        // rollback, there is nothing to release at the end.
        if (CollectionUtils.isEmpty(succLockSet)) {
            return;
        }
        // 在操作结束时统一释放锁
        releaseBizLock();
    }
    /**
     * 释放当前操作操作业务锁
     */
    private void releaseBizLock() {
        // The set is cleared in finally even when the release call fails, so a later call from
        // rollbackOperation or onReturnOperation does not retry the same keys; a release failure
        // is logged and reported as a failed receipt.
        if (!succLockSet.isEmpty()) {
            try {
                String billType = "reclockcas_recbill";
                List<String> listRelease = new ArrayList<>(succLockSet);
                MutexServiceHelper.batchRelease(listRelease, "cas_recbill", billType);
            } catch (Exception ex) {
                logger.error("rec eror is:", ex);
                throw new KDBizException(ResManager.loadKDString("确认收款失败。","ReceivErrorCode_32", "fi-cas-business", new Object[0]));
            } finally {
                succLockSet.clear();
            }
        }
    }

    /**
     * 收款单确认
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] infos = e.getDataEntities();
        // draftids is parsed below as a JSON array of draft ids; draftbillno is only tested for
        // null when deciding whether existing draft entries should be processed.
        Object draftids = this.param.get("draftids");
        Object draftBillId = this.param.get("draftbillno");
        List<Object> draftIdList = null;
        if (draftids != null) {
            // The parsed draft id list is applied to every bill in this run, not to one bill.
            draftIdList = JSON.parseArray(draftids.toString(), Object.class);
        }
        Object batchselect = this.param.get("batchselect");
        // batchselect is a JSON array of receipt bill ids that were confirmed together against
        // selected drafts; the parsed list is kept in batchRecIdList for draftBillHandle,
        // lockSelectDraftAmount and endOperationTransaction.
        if (EmptyUtil.isNoEmpty(batchselect)) {
            // 收款单id
            Set<Long> pkIds = Arrays.stream(infos).parallel().map(d ->d.getLong("id")).collect(Collectors.toSet());
            // 批量选票收款单id
            batchRecIdList = JSON.parseArray(batchselect.toString(), Long.class);
            // 批量选票收款的单据未全部包含在本次操作中时报错
            if (EmptyUtil.isNoEmpty(batchRecIdList) && EmptyUtil.isNoEmpty(pkIds) &&(!pkIds.containsAll(batchRecIdList))) {
                String batchStr = ResManager.loadKDString("收款单批量选票收款失败。","ReceivErrorCode_37", "fi-cas-business", new Object[0]);
                ValidateResultCollection validateResults = getOperationResult().getValidateResult();
                String errorMsg = DraftHelper.getValidateMsg(batchStr, validateResults);
                throw new KDBizException(errorMsg);
            }
        }

        // Each bill's org id is read directly and the distinct ids are used for one batched lookup
        // of system parameters, initial cash data and the cs105 parameters.
        List<Long> orgIds = Arrays.stream(infos).map(d -> d.getDynamicObject("org").getLong("id")).distinct().collect(Collectors.toList());
        // 根据组织集合获取系统参数
        Map<String, Map<String, Object>> sysParamOrgIdMap = SystemParameterHelper.getSystemParamsByOrgIds(orgIds);
        // 各组织参数cs1052
        Map<String, Object> syncBookDate = sysParamOrgIdMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get("cs1052")));
        // The cs1052 values per org, the initial cash records and the cs105 parameters are passed
        // unchanged to BookDateHelper.payBookDate for each bill.
        Map<Long, DynamicObject> initCashes = InitCashHelper.getCashInitByOrgs(new HashSet<>(orgIds));
        Map<String, Object> orgParamMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIds), "cs105");
        List<WriteBackTaskInfo> taskInfos = new ArrayList<>(e.getDataEntities().length);
        Set<DynamicObject> writeBackErRecBills = new HashSet<>(16);
        for (DynamicObject info : infos) {
            String sourceBillType = info.getString("sourcebilltype");
            DynamicObjectCollection draftbillEntrys = info.getDynamicObjectCollection("draftbill");
            // draftBillHandle runs when the caller passed draft ids, or when no draftbillno was
            // given and the bill already has draft entries; in the second case draftIdList is
            // null, so only the draft relation update inside draftBillHandle is done.
            if (draftIdList != null || (null == draftBillId && (draftbillEntrys != null && !draftbillEntrys.isEmpty()))) {
                draftBillHandle(info, draftIdList);
            }
            // The current user is recorded as cashier on every confirmed bill.
            info.set("cashier", CasHelper.getCurrentUser());
            Date recDate;
            // 如果货款水单日期不为空，以货款水单日期为准
            if ("fca_transdownbill".equals(sourceBillType) && EmptyUtil.isNoEmpty(info.getDate("payeedate"))) {
                recDate = info.getDate("payeedate");
            } else {
                String orgId = info.getDynamicObject("org").getString("id");
                // The system parameters were keyed by org id as a string, so the id is looked up
                // in string form.
                Map<String, Object> currOrgSysParamMap = sysParamOrgIdMap.get(String.valueOf(orgId));
                Object value = currOrgSysParamMap.get("selectrecdate");
                // A missing parameter falls back to "sysdate", which like any unknown value ends
                // in the default branch and uses the current time; for example selectrecdate
                // "auditdate" takes the bill's audit date.
                String recdateStr = value == null ? "sysdate" : value.toString();
                switch (recdateStr) {
                    case "bizdate":
                        recDate = info.getDate("bizdate");
                        break;
                    case "auditdate":
                        recDate = info.getDate("auditdate");
                        break;
                    default:
                        recDate = new Date();
                }
            }
            // This date can still be replaced by acttradedate below, so the order of precedence is
            // acttradedate, then the date chosen here.
            info.set("payeedate", recDate);
            // 是否代理收款单
            if (info.getBoolean("isagent")) {
                //单据转换生成收款单
                DynamicObject[] targetRecBills = CasBotpHelper.push(info, "cas_recbill");
                SaveServiceHelper.save(targetRecBills);
                // 独立事务保存单据关联关系
                TXHandle tx = TX.requiresNew();
                try {
                    CasBotpHelper.saveRelation(targetRecBills);
                } catch (Exception e1) {
                    // A relation failure rolls back only the inner transaction and is logged, so
                    // the generated bills stay saved and the confirmation goes on.
                    tx.markRollback();
                    logger.error("RecBillRecImpl 代理收款单生成收款单 error ", e1);
                } finally {
                    tx.close();
                }
            }

            // 收款拆分处理
            try {
                // Divide errors are logged and ignored, so a failure here never blocks the
                // receipt.
                RecBillSupDivideHelper.recBillRecOpDoDivideOp(info);
            } catch (Exception needE) {
                logger.error("ReceivRecOp OrgsDivideOp error : ", needE);
            }

            // 来源单据反写处理
            if ("er_dailyloanbill".equals(info.getString("sourcebilltype"))
                || "er_repaymentbill".equals(info.getString("sourcebilltype"))) {
                writeBackErRecBills.add(info);
            } else if (!CasHelper.isEmpty(info.getString("sourcebilltype"))) {
                WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                taskInfo.setBillId((Long) info.getPkValue());
                taskInfo.setDataEntity(info.getDataEntityType().getName());
                taskInfo.setSourceEntity(info.getString("sourcebilltype"));
                Map<String, Object> paramBill = new HashMap<String, Object>(4);
                paramBill.put("info", info);
                taskInfo.setParam(paramBill);
                taskInfos.add(taskInfo);
            }

            // 适配日常借款单借款抵扣的还款单收款
            if (info.getDynamicObjectCollection("entry").stream().anyMatch(d -> "er_repaymentbill".equals(d.getString("e_corebilltype")) && EmptyUtil.isNoEmpty(d.getString("e_sourcebillentryid")))) {
                writeBackErRecBills.add(info);
            }
            //如果收款单据上维护了实际交易日期，则用该日期替换掉入账日期
            Date actDate = info.getDate("acttradedate");
            if (actDate != null) {
                info.set("payeedate", actDate);
            }
            // 入账日期
            BookDateHelper.payBookDate(syncBookDate, initCashes, info, info.getDate("payeedate"), orgParamMap);
        }

        //获取应收应付记账日期
        arapBookDateMap = ArapBookDateHelper.getArapBookDateByBills(infos);
        ArapBookDateHelper.applyArapBookDateToBills(infos, arapBookDateMap);

        // 非热数据：计算需记日记账的单据，并更新期票的自动勾稽标志
        List<DynamicObject> needBookBizBills = null;
        // Without the isHot variable, bills are chosen for booking by org parameters and the match
        // flags of promissory bills are updated; with it, the whole batch books only when the blue
        // bill referenced by blueBillId already has a bank or cash journal.
        if (!this.getOption().containsVariable("isHot")) {
            Set<Long> promissoryOrgIds = Arrays.stream(infos).filter(this::isPromissory).map(p -> DynamicObjectHelper.getPk(p, "org")).collect(Collectors.toSet());
            Map<Long, Boolean> promissoryCdmParamMap = CasBankJournalHelper.batchGetCdmPromissoryParams(promissoryOrgIds);

            needBookBizBills = getNeedBookBills(infos, promissoryCdmParamMap);
            updatePromissoryMatchFlag(infos, promissoryCdmParamMap);
        } else {
            String blueBillIdStr = this.getOption().getVariableValue("blueBillId", null);
            if (EmptyUtil.isNoEmpty(blueBillIdStr)) {
                // blueBillId must be numeric; Long.parseLong throws NumberFormatException
                // otherwise, which aborts the operation.
                long blueBillId = Long.parseLong(blueBillIdStr);
                QFilter filter = new QFilter("sourcebilltype", "=", "cas_recbill").and("sourcebillid", "=", blueBillId);
                // 蓝字单据已记日记账时才记账
                boolean existBankJournal = QueryServiceHelper.exists("cas_bankjournal", new QFilter[] { filter });
                boolean existCashJournal = QueryServiceHelper.exists("cas_cashjournal", new QFilter[] { filter });
                if (existBankJournal || existCashJournal) {
                    // When neither journal exists for the blue bill, needBookBizBills stays null
                    // and no journal is booked for this batch.
                    needBookBizBills = Arrays.stream(infos).collect(Collectors.toList());
                }
            }

        }
        if(needBookBizBills!=null && needBookBizBills.size()>0){
            // 日记账服务
            JournalServiceAdapter adapter = new JournalServiceAdapter();
            // 存放失败信息的
            Map<Long, Exception> errorResult = new HashMap<>();
            // 构造器
            RecBillBookJournalbuilder builder = new RecBillBookJournalbuilder();
            // The builder validates the bills and uses the arap dates; validateBooks collects
            // per-bill failures into errorResult. Any failure stops the receipt; otherwise the
            // chosen bills are booked in one batch call by id.
            builder.setIsValidata(Boolean.TRUE);
            builder.setArapBookDateMap(arapBookDateMap);
            // 业务校验及日记账构造
            adapter.validateBooks(builder, needBookBizBills, errorResult);
            if (!errorResult.isEmpty()) {
                throw new KDBizException(errorResult.values().stream()
                        .map(Exception::getMessage).collect(Collectors.joining(";")));
            }
            // 批量记日记账
            adapter.bookBatch(needBookBizBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet()));
            // 记账成功日期回填
            BillOperateHelper.setBookDate(adapter.getJournalMapBatchBook(), infos);
        }

        // 生成付款单
        ReceServiceHelper.genPayBillBatch(infos);
        
        // 更改收款单单据状况为已支付
        String value = BillStatusEnum.PAY.getValue();
        // Every bill in the batch is set to paid and saved here, so the write-backs queued below
        // run against saved data.
        for (DynamicObject info : infos) {
            info.set("billstatus", value);
        }
        // 保存收款单信息
        SaveServiceHelper.save(infos);

        //反写来源单据
        WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.RECEIVE, RecWriteBackConsumer.class);
        // 反写费用
        RecBillHepler.writeBackEr(writeBackErRecBills, WriteBackOperateEnum.RECEIVE);
    }



    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        //查询内部账户ID
        Set accBankIdSet = Arrays.stream(dataEntities).filter(o -> CasHelper.isNotEmpty(o.getDynamicObject("accountbank"))).map(o -> o.getDynamicObject("accountbank").getPkValue()).collect(Collectors.toSet());
        Set ifmAccIds = PayBillCrossHelper.getIfmAccIds(accBankIdSet);
        List<DynamicObject> batchCheckBills = new ArrayList<>();
        List<Long> orgIds = Arrays.stream(e.getDataEntities()).map(d -> d.getDynamicObject("org").getLong("id")).distinct().collect(Collectors.toList());
        // 根据组织集合获取系统参数
        Map<String, Map<String, Object>> sysParamOrgIdMap = SystemParameterHelper.getSystemParamsByOrgIds(orgIds);
        // 代理收款下推
        ProxyRecHelper.proxyRecPush(e.getDataEntities(), sysParamOrgIdMap);
        for (DynamicObject info : e.getDataEntities()) {

            // 更新收款单结转金额（超额处理）
            RecBillOverAmountHelper.writeBackOp(info, WriteBackOperateEnum.RECEIVE, false, false);
            //凭证校验
            if (BillStatusEnum.PAY.getValue().equals(info.getString("billstatus"))) {
                batchCheckBills.add(info);
            }
            DynamicObject accountBank = info.getDynamicObject("accountbank");
            // Bills without an account bank, or whose bank is not an internal account, get an
            // intermediate receipt bill; generation errors are logged and skipped.
            if (accountBank == null || !ifmAccIds.contains(accountBank.getPkValue())) {
                // 收款单生成中间收款单
                try {
                    RecBillHepler.genIfmRecBill(info);
                } catch (Exception ex1) {
                    logger.error("ReceivRecOp Push2IfmRecOp error : ", ex1);
                }
            }
            DynamicObject settleType = info.getDynamicObject("settletype");
            boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
            //未设置收票类型的应收票据设为"1"
            if (typeDraft) {
                DynamicObjectCollection draftDataColl = info.getDynamicObjectCollection("draftbill");
                List<Long> draftNoList = draftDataColl.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                DynamicObject[] recDraftBills = BusinessDataServiceHelper.load("cdm_receivablebill", "rectype", new QFilter[] {
                        new QFilter("id", "in", draftNoList)
                });
                List<DynamicObject> needUpdateDraftBills = new ArrayList<>(16);
                for (DynamicObject recDraftBill : recDraftBills) {
                    if (StringUtils.isEmpty(recDraftBill.getString("rectype"))) {
                        recDraftBill.set("rectype", "1");
                        needUpdateDraftBills.add(recDraftBill);
                    }
                }
                if (EmptyUtil.isNoEmpty(needUpdateDraftBills)) {
                    // Inside a transaction the draft update is saved in a new independent
                    // transaction, so its failure is logged and cannot roll back the receipt;
                    // outside a transaction the save runs directly and its exceptions are not
                    // caught.
                    if (TX.inTX()) {
                        try (TXHandle tx = TX.requiresNew()) {
                            SaveServiceHelper.save(needUpdateDraftBills.toArray(new DynamicObject[0]));
                        } catch (Exception ue) {
                            logger.error("recevingrec update drafbill was error", ue);
                        }
                    } else {
                        SaveServiceHelper.save(needUpdateDraftBills.toArray(new DynamicObject[0]));
                    }
                }
            }
        }
        // 凭证生成校验
        VoucherCheckHepler.batchDoVoucherCheck(batchCheckBills);
        // 日志记录
        try {
            // Log writing failures are logged and ignored, so the receipt is not undone by a
            // logging error.
            IRecBillOpLog settleOpImp = new OpLogFactory().getRecBillOpLogImpl("recOp");
            settleOpImp.doRecOpLog(dataEntities);
        } catch (Exception ex) {
            logger.error("ReceivRecOp IRecBillOpLog error : ", ex);
        }
        // 执行同步触发操作
        OperateServiceHelper.execOperate("synctrigger", "cas_recbill", e.getDataEntities(),OperateOption.create());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Sales and contract conversion runs first for every bill, before the distributed
        // write-back and draft handling below.
        RecSaleServiceHelper.convertSaleAndContract(e.getDataEntities(), true);
        List<Long> recIdList = Arrays.stream(e.getDataEntities()).map(o -> (o).getLong("id"))
            .collect(Collectors.toList());

        // selectdraft must be a string variable; when it is absent the default "false" leaves
        // draft amount locking off.
        boolean selectDraft = Boolean.parseBoolean(this.operateOption.getVariables()
            .getOrDefault("selectdraft", "false"));
        // 是否由票据发起
        String isfromdraftbill = this.operateOption.getVariables().get("isfromdraftbill");
        boolean isFromRecCall = false;
        // Only "y" in any letter case marks the call as coming from a draft bill; that flag later
        // skips the relation update between drafts and receipts.
        if(EmptyUtil.isNoEmpty(isfromdraftbill) && "y".equalsIgnoreCase(isfromdraftbill)) {
            isFromRecCall = true;
        }
        OperateOption operateOption = getOption();
        // DETAIL_AUTO_RENOTE decides both whether the global session runs asynchronously and
        // whether the auto refund callback is registered.
        boolean fromDetailAutoRenote = Boolean.parseBoolean(
                operateOption.getVariableValue("DETAIL_AUTO_RENOTE", "false"));

        // 全局分布式事务：批量反写
        RecParam recParams = new RecParam();
        recParams.setIds(recIdList);
        recParams.setOperate("rec");
        // The global session registers one branch, BatchWriteRecTxService, with the bill ids and
        // operate "rec"; the bill ids are also attached as business info in string form.
        ECGlobalSession.begin("cas_batchwriteback", DBRoute.of("cas"), true);
        ECGlobalSession.setBusinessType("batchwrite");
        ECGlobalSession.setAsync(!fromDetailAutoRenote);

        // 业务信息：收款单id
        List<String> recIdStrList = recIdList.stream().map(String::valueOf).collect(Collectors.toList());
        ECGlobalSession.setBusinessInfo(recIdStrList);
        ECGlobalSession.register("fi", "cas", "BatchWriteRecTxService", recParams, "ar_finarbill", "");

        // When the run already comes from detail auto refund, the session is synchronous and no
        // callback is set, so autoRenote is not started again from here.
        if (!fromDetailAutoRenote) {
            ECGlobalSession.setCallback("cas", new DTXCallback() {

                @Override
                public void callback(DtxResult result) {
                    DtxGlobalResult dtxGlobalResult = result.getDtxGlobalResult();
                    // Refunds run only after a committed global result, using the recIdList of the
                    // first BatchWriteRecTxService branch that returned one; without such a branch
                    // nothing happens.
                    if (dtxGlobalResult != null && dtxGlobalResult.isCommitted()) {
                        List<DtxBranch> branchList = result.getBranchList();
                        Optional<Object> recIdListOp = branchList.stream().filter(br -> {
                            CommonDtxResponse dtxResponse = (CommonDtxResponse) br.getDtxResponse();
                            return dtxResponse != null && dtxResponse.get("recIdList") != null
                                    && "BatchWriteRecTxService".equals(br.getResource());
                        }).map(br -> ((CommonDtxResponse) br.getDtxResponse()).get("recIdList")).findFirst();

                        if (recIdListOp.isPresent()) {
                            @SuppressWarnings("unchecked")
                            Set<Long> recIds = (Set<Long>) recIdListOp.get();

                            // The bills are reloaded with the same field list as
                            // onPreparePropertys, so autoRenote sees current saved values rather
                            // than the in-memory entities.
                            List<String> fieldKeys = getFieldKeys();
                            DynamicObject[] recBills = BusinessDataServiceHelper.load("cas_recbill", String.join(",", fieldKeys),
                                    new QFilter("id", "in", recIds).toArray());
                            autoRenote(recBills);
                        }
                    }

                }
            });

        }
        
        // 锁定可用金额(选择票据收款的时候)
        if (selectDraft) {
            // When drafts were selected for receipt, their amounts are locked with in-transit
            // receive status before the completion lock below runs on the same bills.
            lockSelectDraftAmount(e.getDataEntities());
        }
        // 票据锁定信息
        List<DraftLockInfo> draftLockInfoList = new ArrayList<>(10);
        // 收款单id 票据id 集合 表示修改票据收款关联关系
        Map<Long, Set<Long>> recIdAndDraftIdSet = new HashMap<>(8);
        // 更新票据流水关联数据
        for (DynamicObject recBillData : e.getDataEntities()) {
            DynamicObject settleType = recBillData.getDynamicObject("settletype");
            String sourcebilltype = recBillData.getString("sourcebilltype");
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            // 是否为理赔单生成
            boolean isFromclaim = "cas_claimcenterbill".equals(sourcebilltype);
            boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            // 是否票据池内背书
            String txt_description = recBillData.getString("txt_description");
            // Bills whose description equals the localized pool-endorsement text are treated as
            // in-pool endorsements and excluded, together with bills sourced from
            // cdm_drafttradebill.
            boolean isAlloc = ResManager.loadKDString("票据池内背书", "ReceivRecOp_1", "fi-cas-opplugin",new Object[0]).equals(txt_description);
            if ((typeDraft || checkDraft) && !isFromcdm && !isAlloc) {
                // 票据锁定信息
                DraftLockInfo draftLockInfo = new DraftLockInfo();
                DynamicObjectCollection draftDataColl = recBillData.getDynamicObjectCollection("draftbill");
                // Here the draft ids come from the draftbill multi-base-data entries;
                // lockSelectDraftAmount takes them from cas_draftinfo instead.
                Set<Long> draftNoList = draftDataColl.stream()
                    .map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                // The same ids are kept per bill for the relation update after the lock call, even
                // when no sub lock ends up being built for the bill.
                recIdAndDraftIdSet.put(recBillData.getLong("id"), draftNoList);
                // 存放票据可用金额
                HashMap<Long, BigDecimal> draftIdAvailableAmountMap = new HashMap<>(draftNoList.size());
                DataSet ds =
                    QueryServiceHelper.queryDataSet("ReceivRecOpQuery1", "cdm_draftbillf7", "id,amount,availableamount",
                        new QFilter[] {new QFilter("id", "in", draftNoList)}, null);
                try {
                    while (ds.hasNext()) {
                        Row row = ds.next();
                        // Drafts missing from the query have no entry in this map and are treated
                        // as zero available amount below.
                        draftIdAvailableAmountMap.put(row.getLong("id"), row.getBigDecimal("availableamount"));
                    }
                } finally {
                    if (ds != null) {
                        ds.close();
                    }
                }

                DynamicObjectCollection draftInfoEntrys = recBillData.getDynamicObjectCollection("cas_draftinfo");
                // Transaction amounts and log ids come from cas_draftinfo rows keyed by draft id;
                // when a draft appears twice the first row wins.
                HashMap<Long, BigDecimal> draftIdTransAmountMap = draftInfoEntrys.stream()
                    .collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                        o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
                // 票据日志id
                Map<Long, Long> draftIdLogIdMap = draftInfoEntrys.stream()
                    .collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                        o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
                List<DraftAmountLockSubInfo> draftAmountLockInfos = new ArrayList<>(10);
                String datatypeStr = recBillData.getDataEntityType().getName();
                draftLockInfo.setSourceBillType(datatypeStr);
                draftLockInfo.setBizBillNo(recBillData.getString("billno"));
                // 收款单id
                draftLockInfo.setSourceBillId(recBillData.getLong("id"));
                // 操作类型：完成
                draftLockInfo.setOperateType(LogOperateTypeEnum.COMPLETE.getValue());
                // 背书
                draftLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                for (Long lockDraftId : draftNoList) {
                    DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                    draftAmountLockInfo.setBillId(lockDraftId);
                    // 获取可用金额
                    BigDecimal availableAmount = draftIdAvailableAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO
                        : draftIdAvailableAmountMap.get(lockDraftId);
                    // 交易金额
                    BigDecimal tansAmount = draftIdTransAmountMap.get(lockDraftId) == null ? availableAmount
                        : draftIdTransAmountMap.get(lockDraftId);

                    // The deal amount is the row's transaction amount, or the draft's available
                    // amount when no row exists; for example available 800 with a row holding 500
                    // gives 500, and with no row gives 800.
                    draftAmountLockInfo.setDealAmount(tansAmount);
                    // 票据日志id
                    Long draftLogId =
                        draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                    // 理赔单生成且无票据日志时跳过
                    if(EmptyUtil.isEmpty(draftLogId) && isFromclaim) {
                        continue;
                    }
                    draftAmountLockInfo.setBillLogId(draftLogId);
                    // 操作类型
                    draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                    draftAmountLockInfo.setOperateType(LogOperateTypeEnum.COMPLETE.getValue());
                    draftAmountLockInfos.add(draftAmountLockInfo);
                }
                // Each sub lock is marked complete and endorse, matching the parent lock info set
                // above.
                draftLockInfo.getLockSubInfoList().addAll(draftAmountLockInfos);
                // 存在子单 方设置结果集合
                if (EmptyUtil.isNoEmpty(draftAmountLockInfos) && draftAmountLockInfos.size()>0) {
                    // A bill whose drafts were all skipped adds no lock info, so the lock service
                    // only receives bills with at least one sub lock.
                    draftLockInfoList.add(draftLockInfo);
                }
            }
        }

        // 统一锁定或释放票据
        if (!CollectionUtils.isEmpty(draftLockInfoList)) {
            // All qualifying bills are locked or released in one call; the returned results are
            // not used here.
            draftLockServiceHelper.releaseOrLockDraft(draftLockInfoList);
        }
        // 更新票据与收款单的关联关系(非票据发起时)
        if (!isFromRecCall && EmptyUtil.isNoEmpty(recIdAndDraftIdSet) && recIdAndDraftIdSet.size() > 0) {
            Set<DynamicObject> needUpdateDraftSetAll = new HashSet< DynamicObject>(8);
            // One generated batch id is shared by all bills that belong to batchRecIdList in this
            // run; other bills pass an empty batch string.
            String batchStr = DBServiceHelper.genStringId();
            for (DynamicObject recBill : e.getDataEntities()) {
                long recBillId = recBill.getLong("id");
                Set<Long> draftBillSet = recIdAndDraftIdSet.get(recBillId);
                if (EmptyUtil.isNoEmpty(draftBillSet) && draftBillSet.size()>0) {
                    String billType = "cdm_receivablebill";
                    String draftBatchStr = "";
                    boolean isBatchSelect = batchRecIdList.contains(recBillId);
                    if(isBatchSelect) {
                        draftBatchStr = batchStr;
                    }
                    Set<DynamicObject> needUpdateDySet = DraftHelper.updateDraftCasEntry(recBill, draftBillSet, billType,"add", draftBatchStr);
                    if (EmptyUtil.isNoEmpty(needUpdateDySet)) {
                        needUpdateDraftSetAll.addAll(needUpdateDySet);
                    }
                }
            }

            if (EmptyUtil.isNoEmpty(needUpdateDraftSetAll)) {
                // The collected draft updates are saved in a new independent transaction; a
                // failure is logged and does not undo the receipt.
                try (TXHandle tx = TX.requiresNew()) {
                    SaveServiceHelper.save(needUpdateDraftSetAll.toArray(new DynamicObject[0]));
                } catch (Exception ex) {
                    logger.error("update bill cas entry has error", ex);
                }
            }
        }
        // 热数据更新状态
        XnyosRecHotHelper.updateHotStatus(e.getDataEntities());
    }

    /**
     * Builds the select list by replaying onPreparePropertys on a fresh args object, which
     * includes service.getSelector and the extra fields added there.
     */
    private List<String> getFieldKeys() {
        List<String> fieldKeys = new ArrayList<>(50);
        PreparePropertysEventArgs propertysEventArgs = new PreparePropertysEventArgs();
        propertysEventArgs.setFieldKeys(fieldKeys);
        onPreparePropertys(propertysEventArgs);
        return fieldKeys;
    }

    /**
     * 锁定选票收款的票据金额
     * @param recBills 收款单
     */
    private void lockSelectDraftAmount(DynamicObject[] recBills) {
        // Each qualifying bill gets one lock info with in-transit receive status; the results are
        // used to write draft log ids back onto the bill's cas_draftinfo rows.
        List<LockResult> resultList = new ArrayList<LockResult>(8);
        List<DraftLockInfo> draftLockInfoList = new ArrayList<>(10);
        for (DynamicObject recBillData : recBills) {
            DynamicObject settleType = recBillData.getDynamicObject("settletype");
            String sourcebilltype = recBillData.getString("sourcebilltype");
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);

            boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            // 是否票据池内背书
            String txt_description = recBillData.getString("txt_description");
            boolean isAlloc = ResManager.loadKDString("票据池内背书", "ReceivRecOp_1", "fi-cas-opplugin",new Object[0]).equals(txt_description);
            // The filter matches the one in endOperationTransaction: draft or check settlement,
            // not from a draft trade bill, not an in-pool endorsement.
            if ((typeDraft || checkDraft) && !isFromcdm && !isAlloc) {
                // 票据锁定信息
                DraftLockInfo draftLockInfo = new DraftLockInfo();
                DynamicObjectCollection draftInfoEntrys = recBillData.getDynamicObjectCollection("cas_draftinfo");
                // The draft ids come from the cas_draftinfo rows, so drafts listed only in
                // draftbill are not locked here.
                List<Long> draftNoList = draftInfoEntrys.stream()
                    .map(o -> o.getDynamicObject("draftbillinfo").getLong("id")).collect(Collectors.toList());
                // 存放票据可用金额
                HashMap<Long, BigDecimal> draftIdAvailableAmountMap = new HashMap<>(draftNoList.size());
                DataSet
                    ds = QueryServiceHelper.queryDataSet("ReceivRecOpQuery2", "cdm_draftbillf7", "id,amount,availableamount",
                        new QFilter[] {new QFilter("id", "in", draftNoList)}, null);
                try {
                    while (ds.hasNext()) {
                        Row row = ds.next();
                        draftIdAvailableAmountMap.put(row.getLong("id"), row.getBigDecimal("availableamount"));
                    }
                } finally {
                    if (ds != null) {
                        ds.close();
                    }
                }
                // 表体交易金额
                HashMap<Long, BigDecimal> draftIdTranAmountAmountMap = draftInfoEntrys.stream().collect(
                    Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                        o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
                // 票据日志id
                Map<Long, Long> draftIdLogIdMap = draftInfoEntrys.stream()
                    .collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                        o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
                List<DraftAmountLockSubInfo> draftAmountLockInfos = new ArrayList<>(10);
                String datatypeStr = recBillData.getDataEntityType().getName();
                draftLockInfo.setSourceBillType(datatypeStr);
                draftLockInfo.setBizBillNo(recBillData.getString("billno"));
                draftLockInfo.setSourceBillId(recBillData.getLong("id"));
                // 收款
                draftLockInfo.setBillTrade(LogBizTypeEnum.RECEIVEBILL.getValue());
                // 在途
                draftLockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                long recBillId = recBillData.getLong("id");
                // Each draft's deal amount is chosen in three steps: available amount or zero,
                // then the row's transaction amount if present, then the bill's actrecamt for
                // batch-select bills.
                for (Long lockDraftId : draftNoList) {
                    DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                    draftAmountLockInfo.setBillId(lockDraftId);
                    // 获取可用金额
                    BigDecimal availableAmount = draftIdAvailableAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO
                        : draftIdAvailableAmountMap.get(lockDraftId);
                    // 交易金额
                    availableAmount = draftIdTranAmountAmountMap.get(lockDraftId) == null ? availableAmount
                        : draftIdTranAmountAmountMap.get(lockDraftId);
                    // 表示票据批量选票收款
                    if(batchRecIdList.contains(recBillId)){
                        // Every draft of a batch bill gets the full actrecamt; for example
                        // actrecamt 300 with two drafts gives two sub locks of 300 each.
                        availableAmount = recBillData.getBigDecimal("actrecamt");
                    }
                    draftAmountLockInfo.setDealAmount(availableAmount);
                    // 票据日志id
                    Long draftLogId =
                        draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                    // Drafts without a log id get 0; updateEntryLogIds later replaces it with the
                    // id returned by the lock service.
                    draftAmountLockInfo.setBillLogId(draftLogId);
                    // 操作类型
                    draftAmountLockInfo.setBillTrade(LogBizTypeEnum.RECEIVEBILL.getValue());
                    draftAmountLockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                    draftAmountLockInfos.add(draftAmountLockInfo);
                }
                draftLockInfo.getLockSubInfoList().addAll(draftAmountLockInfos);
                if (EmptyUtil.isNoEmpty(draftAmountLockInfos) && draftAmountLockInfos.size()>0) {
                    draftLockInfoList.add(draftLockInfo);
                }
            }
        }
        
        // 统一锁定票据，并回填票据日志id
        if (!CollectionUtils.isEmpty(draftLockInfoList)) {
            // The log ids returned by the lock service are written onto all bills, and the bills
            // are then updated in one call; when the result list is empty nothing is updated.
            resultList = draftLockServiceHelper.releaseOrLockDraft(draftLockInfoList);
            if (EmptyUtil.isNoEmpty(resultList)) {
                for(DynamicObject data: recBills) {
                    updateEntryLogIds(resultList, data);
                }
                SaveServiceHelper.update(recBills);
            }
        }
    }

    /**
     * 修改表体票据日志Id
     * @param lockResults 结果集合
     * @param data 收款单
     */
    private void updateEntryLogIds(List<LockResult> lockResults, DynamicObject data) {
        if (!EmptyUtil.isEmpty(lockResults)) {
            // Results are keyed by source bill id and those without one are dropped; two results
            // with the same source bill id would make toMap throw IllegalStateException.
            Map<Long, LockResult> recIdAndDyMap = lockResults.stream()
                    .filter(o -> EmptyUtil.isNoEmpty(o.getSourceBillId()))
                    .collect(Collectors.toMap(LockResult::getSourceBillId, x -> x));
            if (EmptyUtil.isNoEmpty(recIdAndDyMap)) {
                long recBillId = data.getLong("id");
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("cas_draftinfo");
                for (DynamicObject entry : entrys) {
                    Long draftBillId = entry.getDynamicObject("draftbillinfo").getLong("id");
                    // Every draft row of a bill reads the same result, which belongs to the bill
                    // rather than to the draft.
                    LockResult lockResult = recIdAndDyMap.get(recBillId);
                    if (EmptyUtil.isNoEmpty(lockResult)) {
                        Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                        boolean success = lockResult.isSuccess();
                        Long billLogId = billIdLogIdMap.get(draftBillId);
                        // A log id is written, as a string, only when the bill's lock succeeded
                        // and the result holds an id for this draft; other rows keep their old
                        // value.
                        if (EmptyUtil.isNoEmpty(billLogId) && success) {
                            entry.set("draftbilllogid", String.valueOf(billLogId));
                        }
                    }
                }
            }
        }
    }

    /**
     * Both locks taken by this operation are undone on rollback: the bill mutex locks through
     * releaseBizLock and the draft locks through the shared helper.
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        releaseBizLock();
        draftLockServiceHelper.rollback();
    }

    /**
     * 回填draftbill字段
     * 
     * @param recBillData
     * @param draftIdList
     */
    private void draftBillHandle(DynamicObject recBillData, List<Object> draftIdList) {

        if (draftIdList != null) {
            // Drafts are loaded with the metadata of cdm_payandrecdraft_f7 and written into
            // draftbill as multi-base-data, replacing the entries the bill had before.
            DynamicObject[] draftData =
                BusinessDataServiceHelper.load(draftIdList.toArray(), MetadataServiceHelper.getDataEntityType("cdm_payandrecdraft_f7"));
            DynamicObjectCollection draftDataColl =
                MultiBaseDataHelper.generateMultiPropValue(recBillData, "draftbill", draftData);
            recBillData.set("draftbill", draftDataColl);
            List<String> draftNoList = getDraftNoList(draftDataColl);
            if (draftNoList == null || draftNoList.size() == 0) {
                // Returning here also skips updateDraftBillNoRation, so no relations are refreshed
                // when no draft numbers were found.
                return;
            }
            StringBuilder sb = new StringBuilder();
            draftNoList.forEach(o -> {
                sb.append(o).append(";");
            });
            // The draft numbers are joined with ";" and the trailing separator is cut off; for
            // example A1 and B2 give "A1;B2".
            recBillData.set("settletnumber", sb.substring(0, sb.length() - 1));
            // 票据信息 拼装实体数据
            if (draftData.length == 0) {
                return;
            }
            DynamicObjectCollection draftInfoEntries = recBillData.getDynamicObjectCollection("cas_draftinfo");
            // Drafts that already have a cas_draftinfo row keep their existing row, so rerunning
            // with the same ids adds no duplicates.
            Set<Object> draftIdSet = draftInfoEntries.stream()
                    .map(draft -> draft.getDynamicObject("draftbillinfo").getPkValue())
                    .collect(Collectors.toSet());
            for (DynamicObject draftDatum : draftData) {
                if (!draftIdSet.contains(draftDatum.getPkValue())) {
                    DynamicObject cas_draftinfo = draftInfoEntries.addNew();
                    // New rows of a batch-select bill take the bill's actrecamt as transaction
                    // amount; other bills take the draft's full amount.
                    if(batchRecIdList.contains(recBillData.getLong("id"))) {
                        cas_draftinfo.set("transamount", recBillData.getBigDecimal("actrecamt"));
                    }else {
                        cas_draftinfo.set("transamount", draftDatum.getBigDecimal("amount"));
                    }
                    cas_draftinfo.set("recbillcurrency", draftDatum.getDynamicObject("currency"));
                    cas_draftinfo.set("draftbillinfo", draftDatum);
                }
            }
        }
        // The relation refresh always runs on the draftbill entries now on the bill, whether they
        // were just rebuilt or were already there.
        updateDraftBillNoRation(recBillData);
    }

    /**
     * 更新收款单与票据的关联关系
     * @param recBillData
     */
    private void updateDraftBillNoRation(DynamicObject recBillData) {
        DynamicObjectCollection draftBillColl = recBillData.getDynamicObjectCollection("draftbill");
        // Entries without a draft are ignored and duplicate ids are dropped before the relation
        // records are written.
        List<Long> draftBillNoIds =
                draftBillColl.stream()
                        .filter(coll -> coll.get("fbasedataid") != null)
                        .map(coll ->  coll.getDynamicObject("fbasedataid").getLong("id"))
                        .distinct()
                        .collect(Collectors.toList());
        String sourcebilltype = recBillData.getString("sourcebilltype");
        // The work runs in a new transaction that commits on its own, apart from the operation
        // transaction; if it throws, the exception propagates to the caller.
        try (TXHandle tx = TX.requiresNew()) {
            // Nothing is written when there are no drafts or when the source is a draft trade
            // bill, a receivable bill or a claim center bill.
            if(draftBillNoIds.size() > 0  && !"cdm_drafttradebill".equals(sourcebilltype) &&
                !"cdm_receivablebill".equals(sourcebilltype) && !"cas_claimcenterbill".equals(sourcebilltype)) {
                // Existing links from this bill to cdm_receivablebill are deleted before the new
                // ones are saved, so the stored links always match the current draft list.
                CasBotpHelper.deleteRation(DBRouteConst.TMC, "cdm_receivablebill", new Long[0], recBillData.getLong("id"));
                CasBotpHelper.saveRelation(DBRouteConst.TMC, recBillData.getDataEntityType().getName(), recBillData.getLong("id"),
                        "cdm_receivablebill",draftBillNoIds);
            }
        }
    }

    /**
     * 获取票据编号
     * 
     * @param coll
     * @return
     */
    private List<String> getDraftNoList(DynamicObjectCollection coll) {
        // Each entry gives the draftbillno of its draft in list order; an empty collection gives
        // an empty list.
        List<String> draftNoList = new ArrayList<>(coll.size());
        if (coll.size() == 0) {
            return draftNoList;
        }
        draftNoList =
            coll.stream().map(o -> o.getDynamicObject("fbasedataid").getString("draftbillno")).collect(Collectors.toList());
        return draftNoList;
    }

    /**
     * 判断收款类型是否部分收款
     * 
     * @return
     */
    private boolean isSettleType(DynamicObject info) {
        // The receiving type is reloaded from cache with only the ispartreceivable field, and its
        // value is returned.
        DynamicObject receivingtype = info.getDynamicObject("receivingtype");
        receivingtype = BusinessDataServiceHelper.loadSingleFromCache(receivingtype.getPkValue(), "cas_receivingbilltype",
                "ispartreceivable");
        return receivingtype.getBoolean("ispartreceivable");

    }

    /**
     * 收款自动退票 auto refund
     * @param recBills
     */
    private void autoRenote(DynamicObject[] recBills) {
        // A bill is refunded only when it has a refund detail id, is not hot data, its org turns
        // on detail_auto_refund, the detail has a refund source, and its pay or agent pay entries
        // pass checkCoreBillRefund.
        for (DynamicObject recBill : recBills) {

            // 明细是否存在
            long transDetailId = recBill.getLong("refunddetailid");
            // A zero refund detail id is treated as empty here, so bills without a detail are
            // skipped.
            if (EmptyUtil.isEmpty(transDetailId))
                continue;

            // 热数据不退票
            String hotaccount = recBill.getString("hotaccount");
            if (HotAccountEnum.HOTBILL.getValue().equals(hotaccount)) // 2 是
                continue;

            // 检查其组织是否启用自动退票
            long orgId = recBill.getDynamicObject("org").getLong("id");
            boolean bankAutoRefund = SystemParameterHelper.getParameterBoolean(orgId, "detail_auto_refund");
            if (bankAutoRefund) {
                QFilter filter = new QFilter("id", "=", transDetailId);
                DynamicObject transDetail = QueryServiceHelper.queryOne("bei_transdetail_cas",
                        "id,refundsource", filter.toArray());
                if (transDetail == null || EmptyUtil.isBlank(transDetail.getString("refundsource")))
                    continue;

                DynamicObjectCollection entryList = recBill.getDynamicObjectCollection("entry");
                // Entries are grouped by core bill type, and only pay bill or agent pay bill
                // entries with a core bill number are kept, so other entry types never take part
                // in a refund.
                Map<String, List<DynamicObject>> billTypeMap = entryList.stream().filter(recEntry -> {
                    String coreBillType = recEntry.getString("e_corebilltype");
                    String coreBillNo = recEntry.getString("e_corebillno");
                    return StringUtils.isNotEmpty(coreBillNo) && ("cas_paybill".equals(coreBillType) || "cas_agentpaybill".equals(coreBillType));
                }).collect(Collectors.groupingBy(e -> e.getString("e_corebilltype")));

                List<DynamicObject> corePayBillEntryList = billTypeMap.get("cas_paybill");
                List<DynamicObject> coreAgentEntryList = billTypeMap.get("cas_agentpaybill");
                boolean corePayBillEmpty = CollectionUtils.isEmpty(corePayBillEntryList);
                boolean coreAgentEmpty = CollectionUtils.isEmpty(coreAgentEntryList);
                if (corePayBillEmpty && coreAgentEmpty)
                    continue;    // 没有可以自动退回的付款单或代理付款单

                // The check is all or nothing: one entry that fails makes the whole bill skip
                // refund for both pay bills and agent pay bills.
                boolean checkCoreBillRefund = checkCoreBillRefund(corePayBillEntryList,coreAgentEntryList);
                if (!checkCoreBillRefund)
                    continue;    // 付款单或代理付款单不满足自动退回条件

                // 付款单操作
                if (!corePayBillEmpty) {
                    Set<String> payBillNos = corePayBillEntryList.stream().map(e -> e.getString("e_corebillno")).collect(Collectors.toSet());
                    QFilter collBillFilter = new QFilter("billno", "in", payBillNos);
                    // Pay bills are looked up by number, and each one found gets its own refund
                    // call with no entry ids.
                    DynamicObjectCollection payBillList = QueryServiceHelper.query("cas_paybill", "id", collBillFilter.toArray());
                    for (DynamicObject payBill : payBillList) {
                        doRefundOp(recBill, "cas_paybill", payBill.getLong("id"), transDetailId, null);
                    }
                }

                if (!coreAgentEmpty) {
                    // 代理付款单
                    Map<String, List<DynamicObject>> revEntryCoreAgent = coreAgentEntryList.stream().collect(Collectors.groupingBy(e -> e.getString("e_corebillno")));
                    QFilter collBillFilter = new QFilter("billno", "in", revEntryCoreAgent.keySet());
                    DynamicObjectCollection agentBills = QueryServiceHelper.query("cas_agentpaybill", "id,billno", collBillFilter.toArray());
                    Map<String, Long> billNo2Id = agentBills.stream().collect(Collectors.toMap(a -> a.getString("billno"), a -> a.getLong("id")));
                    for (Map.Entry<String, List<DynamicObject>> revEntry : revEntryCoreAgent.entrySet()) {
                        Set<Long> agentEntryIds = revEntry.getValue().stream().map(re -> re.getLong("e_corebillentryid")).collect(Collectors.toSet());
                        doRefundOp(recBill, "cas_agentpaybill", billNo2Id.get(revEntry.getKey()),  transDetailId, agentEntryIds);
                    }
                }
            }
        }
    }

    /**
     * 执行退票操作
     * @param recBill
     * @param billType
     * @param coreBillId
     */
    private void doRefundOp(DynamicObject recBill, String billType, long coreBillId, long transDetailId, Set<Long> agentEntryIds) {
        // The refund runs as the refund_backstage operation on the receipt bill; the target bill
        // type and id, and any agent entry ids as a JSON array, are passed as option variables.
        OperateOption option = OperateOption.create();
        // 退票参数
        option.setVariableValue("operateKey", "renote");
        option.setVariableValue("billType", billType);
        option.setVariableValue("billId", String.valueOf(coreBillId));
        if (!CollectionUtils.isEmpty(agentEntryIds)) {
            option.setVariableValue("entryIds", JSONObject.toJSONString(agentEntryIds));
        }

        try {
            OperateServiceHelper.execOperate("refund_backstage", "cas_recbill", new DynamicObject[] { recBill },option);
            // 更新明细的退票id
            RefundService.updateRefundDetailId(billType, coreBillId, transDetailId, agentEntryIds);
        } catch (Exception ex) {
            logger.error("recBill sure rec refund_backstage error", ex);
        }
    }

    /**
     * 校验关联付款单或代理付款单是否满足自动退票条件
     * @param corePayBillEntryList
     * @param coreAgentEntryList
     * @return
     */
    private boolean checkCoreBillRefund(List<DynamicObject> corePayBillEntryList, List<DynamicObject> coreAgentEntryList) {
        if (!CollectionUtils.isEmpty(corePayBillEntryList)) {
            // Receipt entries are summed per pay bill number, so several entries pointing at one
            // pay bill are checked against that bill together.
            Map<String, List<DynamicObject>> entrysByCoreBillNo = corePayBillEntryList.stream().collect(Collectors.groupingBy(e -> e.getString("e_corebillno")));
            QFilter collBillFilter = new QFilter("billno", "in", entrysByCoreBillNo.keySet());
            // 查询付款单
            DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill",
                    "id,billno,billstatus,isdiffcur,dpamt,totalremainrefundamt", collBillFilter.toArray());
            Map<String, DynamicObject> payBillMap = payBills.stream().collect(Collectors.toMap(p -> p.getString("billno"), p -> p));

            // 校验条件：
            // 付款单已支付且剩余可退金额不为0；异币种支付时收款金额等于dpamt，否则收款金额不超过剩余可退金额
            for (Map.Entry<String, List<DynamicObject>> coreBillEntry : entrysByCoreBillNo.entrySet()) {
                DynamicObject payBill = payBillMap.get(coreBillEntry.getKey());
                if (payBill == null || !BillStatusEnum.PAY.getValue().equals(payBill.getString("billstatus")))
                    return false;
                // A pay bill must be paid and must still have a nonzero remaining refundable
                // amount.
                if (payBill.getBigDecimal("totalremainrefundamt").compareTo(BigDecimal.ZERO) == 0)
                    return false;
                boolean differCurrencyPay = payBill.getBoolean("isdiffcur");
                BigDecimal rceivableAmt = coreBillEntry.getValue().stream().map(c -> c.getBigDecimal("e_receivableamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // For a different-currency payment the summed receivable must equal dpamt exactly;
                // otherwise it must not exceed the remaining refundable amount, for example 600
                // plus 300 against 1000 passes while 1200 fails.
                if (differCurrencyPay && rceivableAmt.compareTo(payBill.getBigDecimal("dpamt")) != 0)
                    return false;
                if (!differCurrencyPay && rceivableAmt.compareTo(payBill.getBigDecimal("totalremainrefundamt")) > 0)
                    return false;
            }
        }

        if (!CollectionUtils.isEmpty(coreAgentEntryList)) {
            // Agent bills are queried by entry id, so each receipt entry is matched to its own
            // agent line.
            Set<Long> entryIds = coreAgentEntryList.stream().map(a -> a.getLong("e_corebillentryid")).collect(Collectors.toSet());
            QFilter collBillFilter = new QFilter("entry.id", "in", entryIds);
            // 查询代理付款单行
            DynamicObjectCollection agentEntryList = QueryServiceHelper.query("cas_agentpaybill",
                    "id,isdiffcur,isencryption,entry.id,entry.e_issuccess,entry.e_refundamt,entry.e_amount,"
                            + "entry.e_encryptamount,entry.e_remainrefundamt", collBillFilter.toArray());
            Map<Long, DynamicObject> agentEntryMap = agentEntryList.stream().collect(Collectors.toMap(a -> a.getLong("entry.id"), a -> a));

            // 校验条件：
            // 代理付款单行存在、剩余可退金额不为0、非异币种、支付成功、未退票，且金额等于收款金额
            for (DynamicObject revEntry : coreAgentEntryList) {
                DynamicObject agentEntry = agentEntryMap.get(revEntry.getLong("e_corebillentryid"));
                // Each agent line must exist, have remaining refundable amount, be same-currency,
                // be paid successfully, have no earlier refund, and carry an amount equal to the
                // entry's receivable.
                if (agentEntry == null)
                    return false;
                if (agentEntry.getBigDecimal("entry.e_remainrefundamt").compareTo(BigDecimal.ZERO) == 0)
                    return false;
                if (agentEntry.getBoolean("isdiffcur"))
                    return false;
                if (!agentEntry.getBoolean("entry.e_issuccess"))
                    return false;
                if (agentEntry.getBigDecimal("entry.e_refundamt").compareTo(BigDecimal.ZERO) != 0)
                    return false;

                BigDecimal agentEntryAmt = agentEntry.getBigDecimal("entry.e_amount");
                // Encrypted agent bills store the amount in encrypted form, so it is decoded
                // before the comparison.
                if (agentEntry.getBoolean("isencryption"))
                    agentEntryAmt = AgentPayBillHelper.decodeAmount(agentEntry.getString("entry.e_encryptamount"));
                if (agentEntryAmt.compareTo(revEntry.getBigDecimal("e_receivableamt"))!=0)
                    return false;
            }
        }
        // Returns true also when both lists are empty, though autoRenote never calls it in that
        // case.
        return true;
    }
    
    /**
     * 更新期票的自动勾稽标志：未勾稽过的期票按组织票据参数设为无需勾稽或未勾稽
     * @param infos
     * @param promissoryCdmParamMap
     */
    private void updatePromissoryMatchFlag(DynamicObject[] infos, Map<Long, Boolean> promissoryCdmParamMap) {
        for (DynamicObject recbill : infos) {
            String matchFlag = recbill.getString("matchflag");
            // Promissory bills already flagged some, all or error keep their flag; any other flag,
            // including empty, is replaced.
            if (isPromissory(recbill) && !AutoMatchFlagEnum.SOME.getValue().equals(matchFlag)
                    && !AutoMatchFlagEnum.ALL.getValue().equals(matchFlag)
                    && !AutoMatchFlagEnum.ERROR.getValue().equals(matchFlag)) {
                // The org's promissory draft parameter chooses no-need when true and none
                // otherwise; an org missing from the map counts as false and gives none.
                String newMatchFlag = promissoryCdmParamMap.getOrDefault(DynamicObjectHelper.getPk(recbill, "org"), false)
                        ? AutoMatchFlagEnum.NONEED.getValue() : AutoMatchFlagEnum.NONE.getValue();
                recbill.set("matchflag", newMatchFlag);
            }
        }
    }
    
    private List<DynamicObject> getNeedBookBills(DynamicObject[] infos, Map<Long, Boolean> promissoryCdmParamMap) {
        // The book-journal parameter is read once for all orgs, and the extended config of
        // non-booking settlement types is loaded only if some non-promissory bill belongs to an
        // org where that parameter is on.
        Set<Long> orgIds = Stream.of(infos).map(p -> DynamicObjectHelper.getPk(p, "org")).collect(Collectors.toSet());
        Map<Long, Boolean> billBookJournalParamMap = CasBankJournalHelper.batchConsiderBillBookJournal(orgIds);
        Set<String> notBookSettleTypes = Collections.emptySet();
        if (Arrays.stream(infos)
                .anyMatch(p -> !isPromissory(p) && billBookJournalParamMap.getOrDefault(DynamicObjectHelper.getPk(p, "org"), false))) {
            notBookSettleTypes = ExtendConfigHelper.getNotBookSettleTypeSet();
        }
        
        List<DynamicObject> needBookBizBills = new ArrayList<>(infos.length);
        for (DynamicObject recbill : infos) {
            Long orgId = DynamicObjectHelper.getPk(recbill, "org");
            boolean book = true;
            // Bills of orgs with the parameter off always book; with it on, promissory bills book
            // only when the org's promissory draft parameter is off, and other bills book unless
            // their settlement type is in the non-booking set.
            if (billBookJournalParamMap.getOrDefault(orgId, false)) {
                if (isPromissory(recbill)) {
                    book = !promissoryCdmParamMap.getOrDefault(orgId, false);
                } else {
                    DynamicObject settleType = recbill.getDynamicObject("settletype");
                    // A bill without a settlement type is checked with an empty string, so it
                    // books unless the empty string is in the configured set.
                    String settlementtype = settleType != null ? settleType.getString("settlementtype") : "";
                    book = !notBookSettleTypes.contains(settlementtype);
                }
            }
            // Even a bill chosen for booking is left out when its actual received amount is empty.
            if (book && EmptyUtil.isNoEmpty(recbill.getBigDecimal("actrecamt"))) {
                needBookBizBills.add(recbill);
            }
        }
        return needBookBizBills;
    }
    
    /**
     * Reads the bill's settlement type and asks BaseDataHelper whether it is promissory; both this
     * class's booking choice and the match flag update rely on it.
     */
    private boolean isPromissory(DynamicObject recBill) {
        DynamicObject settleType = recBill.getDynamicObject("settletype");
        return BaseDataHelper.isPromissory(settleType);
    }

}
