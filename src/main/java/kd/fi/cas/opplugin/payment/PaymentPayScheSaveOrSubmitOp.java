/*
 * Saves or submits payment bills (cas_paybill) and keeps them in step with payment schedule bills
 * (psd_schedulebill) and with draft-bill locks. Before the transaction it loads the stored copies
 * of edited bills, takes mutex locks on source bills and caches the bill type of each ap_payapply
 * source. Inside the transaction it settles iswaitsche, gives every entry of a waiting bill a
 * schedule id in advance, and copies header drafts into draft-info entries. When the transaction
 * ends it pushes qualifying bills to schedule bills through BOTP and saves them under those ids,
 * then locks, releases or transfers draft locks and writes the returned log ids back. The instance
 * fields carry state between these callbacks, so they must run in platform order; rollback and
 * return undo what the transaction rollback cannot.
 */
package kd.fi.cas.opplugin.payment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.botp.convert.ConvertEngine;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.paysche.PayScheHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.LogBizStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.payment.PaymentPayScheduleSource;
import kd.fi.cas.util.DraftBillUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.paymentbill.PaymentPayScheSaveOrSubmitValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 付款单保存或提交算子类
 *
 */
public class PaymentPayScheSaveOrSubmitOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(PaymentPayScheSaveOrSubmitOp.class);


    /**
     * 本次操作生成的付款排程ID
     */
    private List<Object> thisOpScheids = new ArrayList<>();

    private List<Object> lastOpScheids = new ArrayList<>();
    /**
     * Stored copies of the bills that already exist in the database, loaded before the save.
     * lockOrReleaseDraft compares them with the current bills to find changed settle types and
     * drafts that were dropped. The array stays empty when every bill is new.
     */
    private DynamicObject[] dbPayBills = new DynamicObject[0];

    /**
     * Requests that move draft locks from a source bill (an application or schedule bill) to the
     * payment bill, sent to changeDraftLock. Being a field, it collects the requests of every bill
     * in the batch.
     */
    private List<DraftLockInfo> changeLockInfoList = new ArrayList<>();

    /**
     * Per-bill lock and release requests for bills that manage their own drafts, sent to
     * releaseOrLockDraft.
     */
    private List<DraftLockInfo> lockOrReleaseInfoList = new ArrayList<>();
    /**
     * Created once per plugin instance, so rollbackOperation calls rollback on the same helper
     * that made the lock calls.
     */
    private DraftLockServiceHelper draftLockServiceHelper;
    /**
     * Mutex group used both to request and to release source-bill locks; the two must match for a
     * release to free what was taken.
     */
    private static final String MUTEX_KEY = "sche_pay";
    /**
     * Source bill type mapped to the source ids whose lock this operation actually obtained. It is
     * recorded even when some requests fail, so rollback and return release exactly those ids.
     */
    private Map<String, Set<String>> acquiredLocksByBillType = new HashMap<>(16);

    /**
     * 申请单id -> 单据类型编码 map
     */
    private Map<Long, String> apPayapplyIdTypeMap = new HashMap<>(16);

    public PaymentPayScheSaveOrSubmitOp() {
        draftLockServiceHelper = new DraftLockServiceHelper();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("iswaitsche");
        fieldKeys.add("result");
        fieldKeys.add("draftbill");
        fieldKeys.add("e_datafilterdesc_real_TAG");
        fieldKeys.add("description");
        fieldKeys.add("settletype");
        fieldKeys.add("billno");

        fieldKeys.add("sourcebilltype");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("settletype");
        //明细
        fieldKeys.add("entry");
        fieldKeys.add(String.join(".", "entry", "e_sourcebillid"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "draftbillinfo"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "transamount"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "draftbilllogid"));
        fieldKeys.add(String.join(".", "entry", "e_scheid"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PaymentPayScheSaveOrSubmitValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // Only bills loaded from the database have a stored version; new bills are left out, so
        // the copy holds just the prior state of edited bills.
        List<Object> payBillIds = Stream.of(e.getDataEntities()).filter(o -> o.getDataEntityState().getFromDatabase())
                .map(o -> o.getPkValue()).collect(Collectors.toList());

        if (EmptyUtil.isNoEmpty(payBillIds)) {

            // Loads the stored draft and settle-type fields before the save writes anything, so
            // the copy still shows the drafts that earlier saves locked.
            this.dbPayBills = BusinessDataServiceHelper.load("cas_paybill",
                    "draftbill,settletype,cas_draftinfo,cas_draftinfo.draftbillinfo" +
                            ",cas_draftinfo.transamount,cas_draftinfo.draftbilllogid",
                    new QFilter[] {new QFilter("id", "in", payBillIds)});
        }

        // Source locks are taken before the transaction starts; when one cannot be obtained the
        // method throws and the operation stops here.
        acquiredSrcLock(e.getDataEntities());
        // Collects the ap_payapply source ids and fetches their bill type numbers in one query, so
        // isAppApplyBT can check each bill against the map without another query.
        Set<Long> apPayapplyIds = Stream.of(e.getDataEntities())
                .filter(o -> "ap_payapply".equals(o.getString("sourcebilltype"))).map(o -> o.getLong("sourcebillid"))
                .collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(apPayapplyIds)) {
            DynamicObjectCollection apPayapplys = QueryServiceHelper.query("ap_payapply", "id,billtype.number",
                    new QFilter[] {new QFilter("id", "in", apPayapplyIds)});
            if (EmptyUtil.isNoEmpty(apPayapplys)) {
                apPayapplyIdTypeMap = apPayapplys.stream()
                        .collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getString("billtype.number")));
            }
        }
    }

    /**
     * Releases every recorded lock, one batch per bill type. Both the rollback and the return
     * paths call it; an empty map or an empty id set does nothing.
     */
    public void releaseSrcLock(Map<String, Set<String>> map) {
        if (EmptyUtil.isNoEmpty(map)) {
            map.forEach((billType, lockIds) -> {
                if (EmptyUtil.isNoEmpty(lockIds)) {
                    logger.info("源单类型:{}, 获取到锁的源单id:{}", billType, lockIds);
                    MutexServiceHelper.batchRelease(lockIds.stream().collect(Collectors.toList()), billType, MUTEX_KEY);
                }
            });
        }
    }

    /**
     * Takes mutex locks on the source bills of newly created payment bills, one batch request per
     * source bill type.
     */
    private void acquiredSrcLock(DynamicObject[] infos) {
        // 排程推送付款单标识
        String isSchePush = getOption().getVariables().get("isSchePush");
        // Runs only when the isSchePush variable is empty and there are entities. Bills that
        // already exist in the database, or that have no source type or id, are not grouped.
        if (!EmptyUtil.isNoEmpty(isSchePush) && !EmptyUtil.isEmpty(infos)) {
            Map<String, List<DynamicObject>> srcBillMap =
                    Arrays.stream(infos).filter(d -> CasHelper.isNotEmpty(d.getString("sourcebilltype")) && EmptyUtil.isNoEmpty(d.getLong("sourcebillid"))
                            // 剔除已存在于数据库中的单据
                                    && !d.getDataEntityState().getFromDatabase())
                            .collect(Collectors.groupingBy(d -> d.getString("sourcebilltype")));
            for (Map.Entry<String, List<DynamicObject>> data : srcBillMap.entrySet()) {
                String srcType = data.getKey();
                // Duplicate source ids collapse into one set entry, so two bills from the same
                // source request a single lock.
                Set<Long> srcIdSet = data.getValue().stream().map(e -> e.getLong("sourcebillid")).collect(Collectors.toSet());
                if (srcIdSet.isEmpty()) {
                    continue;
                }
                Map<String, Boolean> srcLockResult = MutexServiceHelper.batchRequest(
                        srcIdSet.stream().map(String::valueOf).collect(Collectors.toList()), srcType, MUTEX_KEY);
                List<String> srcLockSuccessIdList =
                        srcLockResult.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
                // The lock map is stored before the check below, so when the check throws, the
                // locks that did succeed are still released by rollback or return. Example: ids
                // {11, 12, 13} with only 11 and 12 locked store {11, 12} and then throw.
                acquiredLocksByBillType.put(srcType, new HashSet<>(srcLockSuccessIdList));
                if (srcLockSuccessIdList.size() != srcIdSet.size()) {
                    logger.warn("源单类型:{}, 源单id:{},获取到锁的源单id:{}", srcType,
                            srcIdSet.stream().map(String::valueOf).collect(Collectors.toList()), srcLockSuccessIdList);
                    throw new KDBizException(ResManager.loadKDString("业务源单互斥锁获取失败，请稍后重试。", "PaySchePushServiceImpl_0", "fi-cas-business"));
                }
            }
        }

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 排程推送生成标识
        String isSchePush = getOption().getVariables().get("isSchePush");
        String isInitIsWaitSche = getOption().getVariables().get("isInitIsWaitSche");
        MainEntityType payScheEntityType = EntityMetadataCache.getDataEntityType("psd_schedulebill");
        //设置iswaitsche字段
        if (EmptyUtil.isEmpty(isInitIsWaitSche)) {
            List<DynamicObject> payBills = Arrays.stream(e.getDataEntities()).filter(info -> !isAppApplyBT(info))
                    .collect(Collectors.toList());
            PayScheHelper.initIsWaitSche(payBills, getOption());
        }
        for (DynamicObject info : e.getDataEntities()) {
            // isAppApplyBT also forces iswaitsche to false on such bills, so they never get
            // schedule ids, duplicate checks or draft-entry filling.
            if (isAppApplyBT(info)) {
                continue;
            }
            // 处理“是否需走资金排程”
            boolean isWaitSche = info.getBoolean("iswaitsche");
            //待排程时预先生成排程单id
            if (isWaitSche) {
                // A bill waiting for scheduling is kept at the SAVE status value whatever
                // operation is running.
                info.set("billstatus", BillStatusEnum.SAVE.getValue());
                DynamicObjectCollection entryList = info.getDynamicObjectCollection("entry");
                // One id per entry, drawn from the id sequence of the schedule bill table.
                // endOperationTransaction gives these ids to the pushed schedule bills, so each
                // pay entry points to its schedule bill before that bill exists. Example: three
                // entries get three ids, and entry i receives element i.
                long[] currPayScheIdArr = DB.genLongIds(payScheEntityType.getAlias(), entryList.size());
                for (int i = 0; i < entryList.size(); i++) {
                    entryList.get(i).set("e_scheid", currPayScheIdArr[i]);
                }
            }

            // Outside schedule-push mode, a waiting bill that already has a downstream schedule
            // bill cannot pass. The query matches entrys.e_payid against this bill's id, and the
            // error shows both bill numbers.
            if (CasHelper.isEmpty(isSchePush) && isWaitSche) {
                // 查询该“待排程付款单”是否已经存在下游的“付款排程单”
                DynamicObject schePayBill =
                        QueryServiceHelper.queryOne("psd_schedulebill", "billno", new QFilter[] {new QFilter("entrys.e_payid", "in", new Object[] {info.getPkValue()})});
                if (EmptyUtil.isNoEmpty(schePayBill)) {
                    throw new KDBizException(String.format(ResManager
                            .loadKDString("“%1$s”待排程付款单存在下游的付款排程单“%2$s”，不能进行此操作。", "PaymentPayScheSaveOrSubmitOp_3", "fi-cas-opplugin", new Object[0]),
                            info.getString("billno"), schePayBill.getString("billno")));
                }
            }
            // Runs for every bill that is not BT-manual, waiting or not, so header drafts become
            // draft-info entries before the save.
            fillBillDraftInfoEntry(info);
        }

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String isSchePush = getOption().getVariables().get("isSchePush");
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("psd_schedulebill");
        DynamicObject[] dataEntities = e.getDataEntities();
        // Maps each pay entry id to its entry so that every pushed schedule bill can be matched
        // back to its source entry; Collectors.toMap throws if two entries share an id.
        Map<Long, DynamicObject> payEntryIdToEntryMap =
                Arrays.stream(dataEntities).map(o -> o.getDynamicObjectCollection("entry")).flatMap(Collection::stream)
                        .collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
        // Every bill needs an org; a null org makes this line fail with a NullPointerException.
        Set<Long> orgIds =
                Stream.of(dataEntities).map(d -> d.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());

        // Reads the psd001 parameter of the psd app for each org; batchPushScheBill treats a
        // missing value as false.
        String psdAppId = AppMetadataCache.getAppInfo("psd").getId();
        Map<String, Object> orgPsdMap =
                SystemParameterHelper.getSystemParamsByOrgIds(psdAppId, new ArrayList<>(orgIds), "psd001");
        ConvertOperationResult pushResult = batchPushScheBill(dataEntities, orgPsdMap, isSchePush);

        // Null means no bill qualified for a push. Draft locks are still handled before returning.
        if (pushResult == null) {
            updateDraftBillLogId(dataEntities);
            return;
        }

        if (pushResult.isSuccess()) {
            // The conversion builds the target bills in memory; they are not saved yet.
            List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                    targetMainType);
            for (DynamicObject payScheBill : targetBillObjs) {
                DynamicObjectCollection payScheEntryList = payScheBill.getDynamicObjectCollection("entrys");
                // Each schedule bill must come from exactly one pay entry, otherwise the id
                // mapping below would be ambiguous. The BOTP mapping therefore has to produce one
                // target bill per entry.
                if (payScheEntryList.size() != 1) {
                    throw new KDBizException(ResManager.loadKDString("付款单下推的排程单分录信息错误，请检查BOTP字段映射配置。",
                            "PaymentPayScheSaveOrSubmitOp_2", "fi-cas-opplugin", new Object[0]));
                }
                DynamicObject firstEntry = payScheEntryList.get(0);

                long payEntryId = firstEntry.getLong("e_payentryid");
                DynamicObject payEntry = payEntryIdToEntryMap.get(payEntryId);
                long scheId = payEntry.getLong("e_scheid");

                // Replaces the id chosen by the conversion with the one assigned in
                // beginOperationTransaction, so the saved schedule bill and the entry's e_scheid
                // agree. If e_payentryid names an entry outside this batch, the lookup returns
                // null and the next call throws a NullPointerException.
                payScheBill.set("id", scheId);
            }

            // 这里先保存排程单后，后面付款单保存抛异常的话，需要将排程单删除
            try (TXHandle tx = TX.requiresNew()) {
                // The save runs in a new transaction and commits even if the outer transaction
                // rolls back later. A failed result or any exception is rethrown as
                // KDBizException, which rolls back the payment bills, and the saved ids go to
                // thisOpScheids for cleanup.
                try {
                    OperationResult result = OperateServiceHelper.execOperateWithoutThrow("save", "psd_schedulebill",
                            targetBillObjs.toArray(new DynamicObject[0]), OperateOption.create());
                    if(!result.isSuccess()) {
                        throw new KDBizException(OperateServiceHelper.decodeErrorMsg(result));
                    }
                    thisOpScheids.addAll(result.getSuccessPkIds());
                } catch (Exception ex) {
                    tx.markRollback();
                    logger.error(ex);
                    throw new KDBizException(ex.getMessage());
                }
            }

            // Draft locks are handled last, and only after the push and the schedule save both
            // succeeded.
            updateDraftBillLogId(dataEntities);

            return;
        }

        // On push failure the overall message is joined with the message of each failing source
        // bill, separated by semicolons, and the throw rolls back the save.
        StringBuilder errMessage = new StringBuilder(
                ResManager.loadKDString("下推失败", "PaymentPayScheSaveOrSubmitOp_1", "fi-cas-opplugin", new Object[0]));
        errMessage.append(pushResult.getMessage());
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            if (!billReport.isSuccess()) {
                String billMessage = billReport.getFailMessage();
                errMessage.append(';').append(billMessage);
            }
        }

        throw new KDBizException(errMessage.toString());

    }

    /**
     * Runs the draft lock changes and copies the log id returned for each locked draft onto its
     * cas_draftinfo entry.
     */
    private void updateDraftBillLogId(DynamicObject[] dataEntities) {
        Map<String, String> variables = getOption().getVariables();
        if (variables.containsKey("deposit") &&  Objects.equals(variables.get("deposit"), String.valueOf(Boolean.TRUE))) {
            // 保证金场景不在此回写票据日志id
            return;
        }
        // 加锁或释放草稿票据锁
        List<DynamicObject> payList = Arrays.stream(dataEntities).collect(Collectors.toList());
        List<LockResult> lockResults = this.lockOrReleaseDraft(payList);
        if (EmptyUtil.isEmpty(lockResults)) {
            return;
        }
        // Lock results are keyed by source bill id and looked up below with the payment bill id.
        // Results without an id are dropped, and two results with the same id make toMap throw.
        Map<Long, LockResult> payIdAndDyMap =
                lockResults.stream().filter(o -> EmptyUtil.isNoEmpty(o.getSourceBillId()))
                        .collect(Collectors.toMap(LockResult::getSourceBillId, x -> x));
        if (EmptyUtil.isNoEmpty(payIdAndDyMap)) {
            for (DynamicObject data : dataEntities) {
                long payBillId = data.getLong("id");
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("cas_draftinfo");
                for (DynamicObject entry : entrys) {
                    // Each draft entry takes its log id from its bill's lock result. The entry
                    // keeps its current value when the lock failed or no log id was returned for
                    // that draft.
                    Long draftBillId = entry.getDynamicObject("draftbillinfo").getLong("id");
                    LockResult lockResult = payIdAndDyMap.get(payBillId);
                    if (EmptyUtil.isNoEmpty(lockResult)) {
                        Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                        boolean success = lockResult.isSuccess();
                        Long billLogId = billIdLogIdMap.get(draftBillId);
                        if (EmptyUtil.isNoEmpty(billLogId) && success) {
                            // 当草稿成功锁住了，并成功生成log_id的时候，就赋值
                            entry.set("draftbilllogid", String.valueOf(billLogId));
                        }
                    }
                }
            }
            // The bills were already saved in this transaction, so the new log ids are written
            // with a direct update.
            SaveServiceHelper.update(payList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Picks the bills that qualify for a schedule bill and pushes them all in one BOTP conversion
     * from cas_paybill to psd_schedulebill.
     */
    private ConvertOperationResult batchPushScheBill(DynamicObject[] dataEntities, Map<String, Object> orgPsdMap,
                                                     String isSchePush) {
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        for (DynamicObject paymentBill : dataEntities) {
            DynamicObject orgDO = paymentBill.getDynamicObject("org");
            // The parameter map is keyed by the org id as text; a missing or null value counts as
            // scheduling turned off.
            Object sysParm = orgPsdMap.get(orgDO.getPkValue().toString());
            Boolean isOpenSchedule = sysParm != null && (Boolean)sysParm;
            // A bill qualifies only if all of these hold: it is not a BT-manual application bill,
            // the operation is not a schedule push, iswaitsche is set, and
            // PaymentPayScheduleSource accepts it under the org's setting.
            if (!isAppApplyBT(paymentBill) && CasHelper.isEmpty(isSchePush) && paymentBill.getBoolean("iswaitsche")
                    && PaymentPayScheduleSource.getInstance().isAddScheduleSource(paymentBill, isOpenSchedule)) {
                // 满足排程条件的付款单下推付款排程单
                selectedRows.add(new ListSelectedRow(paymentBill.getPkValue()));
            }

        }

        if (selectedRows.isEmpty()) {
            logger.info("PaymentPayScheSaveOrSubmitOp batchPushScheBill selectedRows is empty");
            return null;
        }

        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("cas_paybill");
        pushArgs.setTargetEntityNumber("psd_schedulebill");
        // The conversion report is built so that the failure path can read each source bill's
        // message.
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(selectedRows);

        ConvertEngine convertEngine = new ConvertEngine();

        // The result is returned whether or not the push succeeded; the caller checks isSuccess.
        return convertEngine.push(pushArgs);

    }

    /**
     * 当是手工录入的时候，票据信息存在着以单据首头为主的情况，需要将其明细化到放入分录
     *
     * @param data
     */
    private void fillBillDraftInfoEntry(DynamicObject data) {
        // Any exception is logged and swallowed, so a failure leaves the bill without the copied
        // entries instead of stopping the save.
        try {
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("cas_draftinfo");
            DynamicObjectCollection newDrafts = data.getDynamicObjectCollection("draftbill");
            // 当表头的草稿有值，而分录为空时需要将其赋值过去，并从申请单获取锁的信息。key为草稿的id
            if (!(EmptyUtil.isNoEmpty(newDrafts) && newDrafts.size() > 0
                    && (EmptyUtil.isEmpty(entrys) || entrys.size() == 0))) {
                return;
            }
            String sourceBillType = data.getString("sourcebilltype");
            long sourceBillid = data.getLong("sourcebillid");
            Map<Long, Long> draftIdAndLogOfApplyMap = new HashMap<>(16);
            //============锁信息从申请中传递过来。=================
            if ("cas_payapplybill".equals(sourceBillType) && EmptyUtil.isNoEmpty(sourceBillid)) {
                // The flattened query returns one row per draft entry of the application bill.
                // Rows without a draft id or log id are skipped, so only drafts the application
                // had already locked pass their log id on.
                DynamicObjectCollection casApplyBillColl =
                        QueryServiceHelper.query("cas_payapplybill", "id,cas_draftinfo,cas_draftinfo.draftbillinfo" +
                                        ",cas_draftinfo.draftbilllogid",
                                new QFilter[] {new QFilter("id", "=", sourceBillid)});
                if (EmptyUtil.isNoEmpty(casApplyBillColl)) {
                    for (DynamicObject cas_draftinfo : casApplyBillColl) {
                        long draftbillInfo = cas_draftinfo.getLong("cas_draftinfo.draftbillinfo");
                        long draftbillLogid = cas_draftinfo.getLong("cas_draftinfo.draftbilllogid");
                        if (EmptyUtil.isNoEmpty(draftbillInfo) && EmptyUtil.isNoEmpty(draftbillLogid)) {
                            draftIdAndLogOfApplyMap.put(draftbillInfo, draftbillLogid);//将草稿的log取出来后进行加锁
                        }
                    }
                }
            }

            for (DynamicObject newDraft : newDrafts) {
                DynamicObject fbasedataid = newDraft.getDynamicObject("fbasedataid");
                if (EmptyUtil.isNoEmpty(fbasedataid)) {
                    // Each header draft becomes one entry carrying the draft's full amount and
                    // currency and a source index of 0. Header rows whose draft is empty are
                    // skipped.
                    DynamicObject cas_draftinfo = entrys.addNew();
                    cas_draftinfo.set("transamount", fbasedataid.getBigDecimal("amount"));
                    cas_draftinfo.set("paybillcurrency", fbasedataid.getDynamicObject("currency").getLong("id"));
                    cas_draftinfo.set("draftbillinfo", fbasedataid);
                    cas_draftinfo.set("srcbillindex", 0);

                    //============锁信息从申请中传递过来。=================
                    if (EmptyUtil.isNoEmpty(draftIdAndLogOfApplyMap) && draftIdAndLogOfApplyMap.size() > 0) {
                        Long billLogIdForCasApply = draftIdAndLogOfApplyMap.get(fbasedataid.getLong("id"));
                        if (billLogIdForCasApply != null && EmptyUtil.isNoEmpty(billLogIdForCasApply)) {
                            // 沿用申请单的票据日志id
                            cas_draftinfo.set("draftbilllogid", billLogIdForCasApply);
                        }
                    }
                }
            }

        } catch (Exception e) {
            logger.error("fillBillDraftInfoEntry has error", e);
        }
    }

    /**
     * Undoes the effects that the transaction rollback cannot: the mutex locks, the draft locks
     * made through the helper, and the schedule bills committed in their own transaction. Delete
     * errors are only logged so that the rest of the rollback completes.
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // 回滚时释放互斥锁
        releaseSrcLock(acquiredLocksByBillType);
        draftLockServiceHelper.rollback();
        try {
            deletePaySche(e.getDataEntitys(), thisOpScheids);
        } catch (Exception ex) {
            logger.error(ex);
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // 前端返回释放互斥锁
        releaseSrcLock(acquiredLocksByBillType);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        deletePaySche(e.getDataEntities(), lastOpScheids);
    }

    /**
     * Deletes the given schedule bills in a new transaction. It only acts when at least one bill
     * is waiting for scheduling outside schedule-push mode, part of the condition under which
     * bills are pushed.
     */
    private void deletePaySche(DynamicObject[] objs, List<Object> scheids) {
        if (scheids.isEmpty()) {
            return;
        }
        boolean scheOpFlag = false;
        String isSchePush = getOption().getVariables().get("isSchePush");
        for (DynamicObject dataEntity : objs) {
            if (CasHelper.isEmpty(isSchePush) && dataEntity.getBoolean("iswaitsche")) {
                scheOpFlag = true;
                break;
            }
        }

        if (scheOpFlag) {
            try (TXHandle tx = TX.requiresNew()) {
                DeleteServiceHelper.delete("psd_schedulebill", new QFilter[] {new QFilter("id", "in", scheids)});
            }
        }

    }

    /**
     * Builds draft lock requests for each bill whose current or stored settle type is a draft
     * kind, sends them to the draft lock helper, and returns the helper's results.
     */
    private List<LockResult> lockOrReleaseDraft(List<DynamicObject> payBills) {
        List<LockResult> resultList = new ArrayList<>(8);
        // ispushandsave selects the mode. Empty means a normal save compared against the stored
        // bill; any other value means the drafts come from the linked schedule bill.
        String isPushAndSave = getOption().getVariables().getOrDefault("ispushandsave", null);
        Boolean isPushByOtherBill = false;
        Map<Object, DynamicObject> dbPayBillMap = Stream.of(dbPayBills).collect(
                Collectors.toMap(DataEntityBase::getPkValue, o -> o, (first, second) -> first, HashMap::new));
        // Both flags are shared by the whole loop. isPushByScheBill keeps the value of the last
        // bill that reaches the draft branch, and together with isPushByOtherBill it decides
        // whether releaseOrLockDraft runs at all.
        boolean isPushByScheBill = false;
        for (DynamicObject payBill : payBills) {
            DynamicObject settleType = payBill.getDynamicObject("settletype");
            boolean isDraftSettleType = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            boolean isPromDraft = BaseDataHelper.isSettleTypeProm(settleType);
            String sourcebilltype = payBill.getString("sourcebilltype");
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            // A bill is treated as draft-settled if its current or its stored settle type passes
            // the draft, check or Prom test of BaseDataHelper. Switching away from such a type
            // still reaches the release logic.
            boolean isDraftTypeView = isDraftSettleType || checkDraft || isPromDraft;
            Object pkValue = payBill.getPkValue();
            DynamicObject dbPayDy = dbPayBillMap.get(pkValue);
            if (null != dbPayDy) {
                DynamicObject dbSettleType = dbPayDy.getDynamicObject("settleType");
                boolean isDraftSettleTypeDb = BaseDataHelper.isSettleTypeDraft(dbSettleType);
                boolean checkDraftDb = BaseDataHelper.isSettleTypeCheck(dbSettleType);
                boolean isPromDraftDb = BaseDataHelper.isSettleTypeProm(dbSettleType);
                boolean isDraftTypeDb = isDraftSettleTypeDb || checkDraftDb || isPromDraftDb;
                isDraftTypeView =  isDraftTypeView || isDraftTypeDb;
            }
            // 来源为票据交易单的不处理草稿锁
            if (isDraftTypeView && !isFromcdm) {
                isPushByScheBill = isPushByScheBill(payBill);
                Set<Long> lockedDaftIds = new HashSet<>();
                Map<Long, BigDecimal> lockIdAndAmountMapDb = new HashMap<>(8);
                Map<Long, Long> lockIdAndBillLogIdMapDb = new HashMap<>(8);
                Set<Long> needLockDraftIds = new HashSet<>();
                DynamicObjectCollection newDrafts = payBill.getDynamicObjectCollection("draftbill");
                // The drafts picked on the header are the ones that must be held now.
                newDrafts.stream().filter(o -> o.getDynamicObject("fbasedataid") != null)
                        .forEach(o -> needLockDraftIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
                //key 草稿id, value 交易金额
                HashMap<Long, BigDecimal> draftIdDealAmountMap = new HashMap<>(8);
                HashMap<Long, Long> draftIdLogIdMap = new HashMap<>(8);
                Map<Long, DynamicObject> idAndDraftMap = new HashMap<>(8);
                Set<Long> draftLogIdSet = new HashSet<>(16);
                DynamicObjectCollection draftInfoEntrys = payBill.getDynamicObjectCollection("cas_draftinfo");
                // Amounts and existing log ids come from the draft-info entries when there are
                // any. Otherwise each draft's full amount is read from cdm_draftbillf7 and no log
                // ids are known.
                if (EmptyUtil.isNoEmpty(draftInfoEntrys)) {
                    for (DynamicObject draftInfoEntry : draftInfoEntrys) {
                        long draftId = draftInfoEntry.getDynamicObject("draftbillinfo").getLong("id");
                        BigDecimal transAmount = draftInfoEntry.getBigDecimal("transamount");
                        long draftBillLogId = draftInfoEntry.getLong("draftbilllogid");
                        draftIdDealAmountMap.put(draftId, transAmount);
                        draftIdLogIdMap.put(draftId, draftBillLogId);//分录上已有的票据日志id
                        if (EmptyUtil.isNoEmpty(draftBillLogId)) {
                            draftLogIdSet.add(draftBillLogId);
                        }
                    }
                    // When two entries share a draft id, the first entry's draft object is kept.
                    idAndDraftMap = draftInfoEntrys.stream().collect(
                            Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                                    o -> o.getDynamicObject("draftbillinfo"),
                                    (first, second) -> first, HashMap::new));

                } else {
                    //无票据信息分录时取票据金额
                    try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                            "cdm_draftbillf7", "id,amount", new QFilter[] {new QFilter("id", "in", needLockDraftIds)}, null)){
                            while(ds.hasNext()){
                                Row row= ds.next();
                                draftIdDealAmountMap.put(row.getLong("id"), row.getBigDecimal("amount"));
                            }
                    }
                }

                Map<Long, DynamicObject> idAndDraftMapDb = new HashMap<>(8);
                DraftLockInfo draftLockInfo = new DraftLockInfo();
                // 非下推保存时，按本次与已保存的草稿差异加锁或释放
                if (EmptyUtil.isEmpty(isPushAndSave)) {
                    // The stored header drafts are the ones earlier saves locked; the stored
                    // entries give their amounts and log ids for the comparison below.
                    DynamicObject dbPayBill = dbPayBillMap.get(payBill.getPkValue());
                    if (null != dbPayBill) {
                        DynamicObjectCollection dbDraftEntry = dbPayBill.getDynamicObjectCollection("draftbill");
                        for (DynamicObject dbDraft : dbDraftEntry) {
                            long draftBillId = dbDraft.getDynamicObject("fbasedataid").getLong("id");
                            lockedDaftIds.add(draftBillId);
                        }
                        DynamicObjectCollection draftInfoEntrysDb = dbPayBill.getDynamicObjectCollection("cas_draftinfo");
                        if (EmptyUtil.isNoEmpty(draftInfoEntrysDb)) {
                            for (DynamicObject draftInfoEntryDb : draftInfoEntrysDb) {
                                //原来已经锁住的id与金额，用于做比对
                                long draftBillId = draftInfoEntryDb.getDynamicObject("draftbillinfo").getLong("id");
                                BigDecimal transAmountDb = draftInfoEntryDb.getBigDecimal("transamount");
                                long billLogId = draftInfoEntryDb.getLong("draftbilllogid");
                                lockIdAndAmountMapDb.put(draftBillId, transAmountDb);
                                lockIdAndBillLogIdMapDb.put(draftBillId, billLogId);
                                if (EmptyUtil.isNoEmpty(billLogId)) {
                                    draftLogIdSet.add(billLogId);
                                }
                                idAndDraftMapDb.put(draftBillId, draftInfoEntryDb.getDynamicObject("draftbillinfo"));
                            }
                        }
                        dbDraftEntry.stream().forEach(o -> lockedDaftIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
                    }

                    // Log ids whose log row has specialflag B are collected here. A draft whose
                    // stored log id is in this set is sent again even when its amount is
                    // unchanged.
                    Set<Long> hasDrawFailLogIdSet = new HashSet<>(16);
                    if (EmptyUtil.isNoEmpty(draftLogIdSet)) {
                        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                                "cdm_draftbill_log", "id",
                                new QFilter[] {new QFilter("id", "in", draftLogIdSet), new QFilter("specialflag", "=", "B")}, null)){
                            while(ds.hasNext()){
                                Row row= ds.next();
                                hasDrawFailLogIdSet.add(row.getLong("id"));
                            }
                        }
                    }

                    // An application-bill source whose drafts all come from that application moves
                    // the application's locks to this bill instead of locking them afresh.
                    if (!EmptyUtil.isEmpty(sourcebilltype) && ("cdm_drafttradebill".equals(sourcebilltype)
                            ||"cas_payapplybill".equals(sourcebilltype) &&
                                    (!"cas_payapplybill".equals(sourcebilltype) ||
                                            // 草稿都来自付款申请单
                                            PayBillHepler.checkDraftAllInPayApplyBill(payBill, new ArrayList<>(needLockDraftIds))))) {
                        // 来源引用生成的单据，需要将源单锁一并处理

                        isPushByOtherBill = true;
                        // 由源单转移草稿锁
                        draftLockInfo.setSourceBillId(payBill.getLong("sourcebillid"));
                        draftLockInfo.setSourceBillType(sourcebilltype);
                        draftLockInfo.setTargetBillId(payBill.getLong("id"));
                        draftLockInfo.setTargetBillType(payBill.getDataEntityType().getName());

                        // Each draft gets one transfer entry with its amount and its existing log
                        // id, both zero when unknown.
                        for (Long draftnoId : needLockDraftIds) {
                            DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                            draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                            BigDecimal dealAmount = draftIdDealAmountMap.get(draftnoId) == null ? BigDecimal.ZERO :
                                    draftIdDealAmountMap.get(draftnoId);
                            draftAmountLockSubInfo.setDealAmount(dealAmount);

                            Long billLogId =
                                    draftIdLogIdMap.get(draftnoId) == null ? 0L : draftIdLogIdMap.get(draftnoId);
                            draftAmountLockSubInfo.setBillLogId(billLogId);
                            draftAmountLockSubInfo.setBillId(draftnoId);

                            draftLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                        }
                        if (!CollectionUtils.isEmpty(needLockDraftIds)) {
                            changeLockInfoList.add(draftLockInfo);

                        }
                        // Transfer bills skip the comparison below.
                        continue;
                    }

                    // The release set is the stored drafts minus the current ones; the lock set is
                    // all current drafts. Example: stored {1, 2} and current {2, 3} release 1 and
                    // consider 2 and 3 for locking.
                    Set<Object> targetDrafts = new HashSet<>();

                    draftLockInfo.setSourceBillId(payBill.getLong("id"));
                    draftLockInfo.setSourceBillType(payBill.getDataEntityType().getName());
                    draftLockInfo.setBizBillNo(payBill.getString("billno"));
                    targetDrafts.addAll(lockedDaftIds);
                    targetDrafts.removeAll(needLockDraftIds);
                    // 已锁定但本次不再使用的草稿，需要释放
                    if (!CollectionUtils.isEmpty(targetDrafts)) {
                        for (Object targetDraft : targetDrafts) {
                            Long releaseDraftId = Long.valueOf(targetDraft.toString());
                            DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                            DynamicObject draft = idAndDraftMapDb.get(releaseDraftId);
                            // Drafts whose rptype DraftBillUtils.isPayBill accepts are logged as
                            // RELATEDPAY, all others as ENDORSE.
                            if (EmptyUtil.isNoEmpty(draft) && DraftBillUtils.isPayBill(draft.getString("rptype"))) {
                                draftAmountLockSubInfo.setBillTrade(LogBizTypeEnum.RELATEDPAY.getValue());
                            } else {
                                draftAmountLockSubInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                            }
                            // The release amount falls back to the stored amount when the current
                            // one is missing or zero, and to zero when neither exists.
                            BigDecimal dealAmount = draftIdDealAmountMap.get(releaseDraftId);
                            if (EmptyUtil.isEmpty(dealAmount) || BigDecimal.ZERO.compareTo(dealAmount) == 0) {
                                dealAmount =
                                        lockIdAndAmountMapDb.get(releaseDraftId) == null ? BigDecimal.ZERO :
                                                lockIdAndAmountMapDb.get(releaseDraftId);
                            }
                            draftAmountLockSubInfo.setDealAmount(dealAmount);

                            Long billLogId =
                                    lockIdAndBillLogIdMapDb.get(releaseDraftId) == null ? 0L :
                                            lockIdAndBillLogIdMapDb.get(releaseDraftId);
                            draftAmountLockSubInfo.setBillLogId(billLogId);
                            draftAmountLockSubInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
                            draftAmountLockSubInfo.setBillId(releaseDraftId);

                            draftLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                        }
                    }

                    targetDrafts.clear();
                    targetDrafts.addAll(needLockDraftIds);
                    // 本次使用的草稿，需要加锁
                    if (!CollectionUtils.isEmpty(targetDrafts)) {
                        for (Object targetDraft : targetDrafts) {
                            Long lockeDraftId = Long.valueOf(targetDraft.toString());
                            DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                            DynamicObject draft = idAndDraftMap.get(lockeDraftId);
                            if (EmptyUtil.isNoEmpty(draft) && DraftBillUtils.isPayBill(draft.getString("rptype"))) {
                                draftAmountLockSubInfo.setBillTrade(LogBizTypeEnum.RELATEDPAY.getValue());
                            } else {
                                draftAmountLockSubInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                            }
                            draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                            BigDecimal dealAmount = draftIdDealAmountMap.get(lockeDraftId) == null ? BigDecimal.ZERO :
                                    draftIdDealAmountMap.get(lockeDraftId);
                            // Example: draft 2 stored with amount 100 and log id 55, now again at
                            // 100 with log 55 not flagged, is skipped. A new amount of 80 sends it
                            // again with 80.
                            BigDecimal transAmountDb = lockIdAndAmountMapDb.get(lockeDraftId);
                            boolean isTransAmountEquals = EmptyUtil.isNoEmpty(transAmountDb)
                                    && dealAmount.compareTo(transAmountDb) == 0;
                            Long billLogIdDb = lockIdAndBillLogIdMapDb.get(lockeDraftId);
                            boolean hasBillLogId = EmptyUtil.isNoEmpty(billLogIdDb);

                            /**
                             * 防止重复加锁，如果此时已在已经锁中，而且金额相等并且没有失败的情况，就不处理了。
                             */
                            if (isTransAmountEquals && hasBillLogId && !hasDrawFailLogIdSet.contains(billLogIdDb)) {
                                continue;
                            }
                            draftAmountLockSubInfo.setDealAmount(dealAmount);
                            // The log id sent is the one on the current entry, or zero if the
                            // draft has no entry yet.
                            Long billLogId =
                                    draftIdLogIdMap.get(lockeDraftId) == null ? 0L : draftIdLogIdMap.get(lockeDraftId);
                            draftAmountLockSubInfo.setBillLogId(billLogId);
                            draftAmountLockSubInfo.setBillId(lockeDraftId);

                            draftLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                        }
                    }
                    // Only bills with at least one release or lock request are queued.
                    if (!CollectionUtils.isEmpty(draftLockInfo.getLockSubInfoList())) {
                        lockOrReleaseInfoList.add(draftLockInfo);
                    }
                    continue;
                }

                // In push-and-save mode the drafts are held by the schedule bills named in the
                // entries' e_scheid, and their locks are moved to this bill. The bill is skipped
                // when none of those schedule bills can be loaded.
                if (!CollectionUtils.isEmpty(needLockDraftIds)) {//需要锁定
                    DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
                    List<Long> payShceIds =
                            entrys.stream().map(v -> v.getLong("e_scheid")).collect(Collectors.toList());
                    DynamicObject[] payShces =
                            BusinessDataServiceHelper.load(payShceIds.toArray(), EntityMetadataCache.getDataEntityType("psd_schedulebill"));
                    if (EmptyUtil.isEmpty(payShces)) {
                        continue;
                    }
                    // 总单的票据号的id取到，并进行上锁
                    Optional<DynamicObject> masterdata =
                            Arrays.stream(payShces).filter(
                                    d -> d.getBoolean("ismasterdata") && StringUtils.isNoneBlank(d.getString("batchnum"))).findFirst();
                    // A master schedule bill with a non-blank batch number is preferred as the
                    // lock source; otherwise the first loaded schedule bill is used. Its draftno
                    // rows list the drafts to move.
                    if (masterdata.isPresent()) {
                        DynamicObject masterbill = masterdata.get();
                        DraftLockInfo draftsLockInfo = new DraftLockInfo();
                        DynamicObjectCollection draftnos = masterbill.getDynamicObjectCollection("draftno");
                        List<Long> draftnoIds =
                                draftnos.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                        lockedDaftIds.addAll(draftnoIds);
                        draftsLockInfo.setSourceBillId(masterbill.getLong("id"));
                        draftsLockInfo.setSourceBillType("psd_schedulebill");
                        draftsLockInfo.setTargetBillId(payBill.getLong("id"));
                        draftsLockInfo.setTargetBillType(payBill.getDataEntityType().getName());

                        for (Long draftnoId : draftnoIds) {
                            DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                            draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                            BigDecimal dealAmount = draftIdDealAmountMap.get(draftnoId) == null ? BigDecimal.ZERO :
                                    draftIdDealAmountMap.get(draftnoId);
                            draftAmountLockSubInfo.setDealAmount(dealAmount);
                            Long billLogId =
                                    draftIdLogIdMap.get(draftnoId) == null ? 0L : draftIdLogIdMap.get(draftnoId);
                            draftAmountLockSubInfo.setBillLogId(billLogId);
                            draftAmountLockSubInfo.setBillId(draftnoId);
                            draftsLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                        }
                        changeLockInfoList.add(draftsLockInfo);
                        continue;
                    }

                    // Fallback when no master bill exists: the first loaded schedule bill becomes
                    // the lock source, with its drafts' amounts and log ids taken from this bill.
                    DynamicObject payShce = payShces[0];
                    DraftLockInfo draftsLockInfo = new DraftLockInfo();
                    DynamicObjectCollection draftnos = payShce.getDynamicObjectCollection("draftno");
                    List<Long> draftnoIds =
                            draftnos.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                    lockedDaftIds.addAll(draftnoIds);
                    draftsLockInfo.setSourceBillId(payShce.getLong("id"));
                    draftsLockInfo.setSourceBillType("psd_schedulebill");
                    draftsLockInfo.setTargetBillId(payBill.getLong("id"));
                    draftsLockInfo.setTargetBillType(payBill.getDataEntityType().getName());

                    for (Long draftnoId : draftnoIds) {
                        DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                        draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                        BigDecimal dealAmount =
                                draftIdDealAmountMap.get(draftnoId) == null ? BigDecimal.ZERO :
                                        draftIdDealAmountMap.get(draftnoId);
                        draftAmountLockSubInfo.setDealAmount(dealAmount);
                        Long billLogId =
                                draftIdLogIdMap.get(draftnoId) == null ? 0L : draftIdLogIdMap.get(draftnoId);
                        draftAmountLockSubInfo.setBillLogId(billLogId);
                        draftAmountLockSubInfo.setBillId(draftnoId);
                        draftsLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                    }
                    changeLockInfoList.add(draftsLockInfo);

                }

            }

        }

        // All transfer requests of the batch go out in one call.
        if (!CollectionUtils.isEmpty(changeLockInfoList)) {
            resultList = draftLockServiceHelper.changeDraftLock(changeLockInfoList);

        }
        // The bill's own lock and release requests are sent only in normal save mode, and only
        // when no bill was found to be pushed by a schedule bill or another bill. When both calls
        // run, the second result replaces the first.
        if (EmptyUtil.isEmpty(isPushAndSave) && !isPushByScheBill && !isPushByOtherBill
                && !CollectionUtils.isEmpty(lockOrReleaseInfoList)) {
            resultList = draftLockServiceHelper.releaseOrLockDraft(lockOrReleaseInfoList);
        }

        return resultList;
    }

    /**
     * Tells whether this bill's drafts are already logged against its schedule bill. Some entry
     * must have a positive e_scheid, and a cdm_draftbill_log row with deleteflag 0 must link that
     * id to one of the bill's drafts.
     */
    private boolean isPushByScheBill(DynamicObject payBill) {
        boolean isPushByScheBill = false;
        Long scheId = 0L;
        DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            // scheId ends as the last entry's value, and the log query below uses only that value.
            // Example: e_scheid values 0 then 7 set the flag and query with 7.
            scheId = entry.getLong("e_scheid");
            if (EmptyUtil.isNoEmpty(scheId)) {
                if (scheId > 0) {
                    isPushByScheBill = true;
                }
            }
        }
        if (isPushByScheBill) {
            if (scheId > 0) {
                DynamicObjectCollection draftInfoEntrys = payBill.getDynamicObjectCollection("cas_draftinfo");
                Set<Long> draftIds = draftInfoEntrys.stream()
                        .map(v -> v.getDynamicObject("draftbillinfo").getLong("id")).collect(Collectors.toSet());
                // With no draft entries there is nothing to match, so the result is false.
                if (EmptyUtil.isEmpty(draftIds)) {
                    return false;
                }
                QFilter qFilter = new QFilter("sourcebillid", "=", scheId);
                qFilter.and("draftid", "in", draftIds);
                qFilter.and("deleteflag", "=", '0');
                isPushByScheBill = QueryServiceHelper.exists("cdm_draftbill_log", qFilter.toArray());
            }
        }

        return isPushByScheBill;

    }

    /**
     * True only for bills from ap_payapply whose source bill type number is ap_payapply_BT_manual,
     * using the map filled before the transaction. It also clears iswaitsche on those bills, which
     * keeps them out of scheduling in every later check.
     */
    public Boolean isAppApplyBT(DynamicObject info) {
        String sourceBillType = info.getString("sourcebilltype");
        if (!"ap_payapply".equals(sourceBillType)) {
            return false;
        }
        Long sourcebillId = info.getLong("sourcebillid");
        String number = apPayapplyIdTypeMap.get(sourcebillId);
        if (EmptyUtil.isNoEmpty(number) && "ap_payapply_BT_manual".equals(number)) {
            info.set("iswaitsche", false);
            return true;
        }
        return false;
    }

}
