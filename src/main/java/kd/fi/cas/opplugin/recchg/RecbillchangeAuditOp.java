/*
 * Audits receipt-change records against the receipt bill that each one changes. Inside the
 * operation transaction, each change record is locked and its source receipt is loaded and
 * snapshotted. The receipt is then either overwritten in place with the change record's header,
 * entry and draft data, or, for a reversal-marked change, reversed by a red bill while a new blue
 * copy is built from the change record. Instance fields carry state between phases. The snapshots
 * and changed receipts feed revenue write-back and sales-contract refresh at end of transaction.
 * The reversed, red and blue bills drive voucher generation and auto-settlement after the
 * transaction. The lock keys are released on return or rollback.
 */
package kd.fi.cas.opplugin.recchg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.helper.RecClaimBillHelper;
import kd.fi.cas.business.opservice.helper.RecSaleServiceHelper;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CodeRuleHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.MultiBaseDataHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.mutex.impl.DataLocker;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.OrgFinishinitValidator;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

/**
 * 收款单变更记录审核
 */
public class RecbillchangeAuditOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(RecbillchangeAuditOp.class);
    /**
     * One entry per reversal in the batch. After the transaction, the receipt reversed by
     * recBillHotChange has its write-back cancelled; the red bill returned by
     * RecBillHepler.dealReverse (null when it returned none) is the target of the red-bill voucher
     * operation; and the blue and red pair, set only when the receipt's receiving type is
     * part-receivable, is passed to autoSettle.
     */
    private List<DynamicObject[]> hotBills = new ArrayList<>(10);
    /**
     * 变更之前的收款单数据
     */
    private List<DynamicObject> oldRecBilList = new ArrayList<>(10);

    /**
     * Snapshots of receipts that went through reversal. endOperationTransaction passes them to
     * writeBackTransDetail; receipts changed in place are not added.
     */
    List<DynamicObject> wbOldRecBills = new ArrayList<>(10);

    /**
     * 变更之后的收款单数据
     */
    private List<DynamicObject> recBilList = new ArrayList<>(10);

    //收款变更单中的源单id
    private Long srcRecBillId;

    /**
     * Used to release the draft locks held by both the pre-change snapshot and the changed receipt
     * at the end of dealRecBill.
     */
    private DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();

    /**
     * Filled by batchLock with the change-record ids actually locked. These same keys are released
     * in onReturnOperation and rollbackOperation, so records that failed to lock are never
     * released by this operation.
     */
    private Set<String> successLockKeys = new HashSet<>(10);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys must be loaded on the data entities because dealChangeData reads hotaccount
        // and sourcebillid from e.getDataEntities(), not from reloaded bills.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("sourcebillid");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("hotaccount");
        fieldKeys.add("bankcheckentity.ebankcheckflag");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new OrgFinishinitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Decides whether a reversal change really reverses the receipt or only marks it as
        // reversed.
        boolean erpTenant = BillTransXnyosCommon.isErpTenant(BillTransXnyosCommon.getLoginTenant());
        List<DynamicObject> firstRec = new ArrayList<>(16);
        // 对变更单进行加锁
        DataLocker dataLocker = new DataLocker();
        // Ids are turned into strings so they match the keys that batchLock puts into the success
        // and failure sets.
        Set<String> recChgBillIds =
                Arrays.stream(e.getDataEntities()).map(v -> String.valueOf(v.get("id"))).collect(Collectors.toSet());
        Set<String> failedLockKeys = new HashSet<>(recChgBillIds.size());
        if (EmptyUtil.isNoEmpty(recChgBillIds)) {
            // A record another process already holds goes into failedLockKeys and is skipped in
            // the loop below with only a log line, rather than failing the operation.
            dataLocker.batchLock(recChgBillIds, successLockKeys, failedLockKeys, "cas_recbill_change",
                    "recbill_change");
        }
        for (DynamicObject data : e.getDataEntities()) {
            if (failedLockKeys.contains(data.getString("id"))) {
                logger.info("该变更单已经在变更处理中：{}", data.getString("id"));
            } else {
                // Both the change record and its source receipt are reloaded in full, since the
                // operation's data entity carries only the prepared fields.
                DynamicObject recChgBill =
                        BusinessDataServiceHelper.loadSingle(data.getPkValue(), "cas_recbill_change");
                DynamicObject firstBill =
                        BusinessDataServiceHelper.loadSingle(recChgBill.get("sourcebillid"), "cas_recbill");
                // 保留变更前的收款单数据
                DynamicObject oldRecBill = (DynamicObject) OrmUtils.clone(firstBill,
                        firstBill.getDataEntityType(), true, false);
                // The snapshot is a clone taken before any field is overwritten, so it keeps the
                // pre-change values for later revenue reversal and, on reversal, transaction
                // write-back.
                RecBillHepler.clearBizFingerPrint(oldRecBill);
                oldRecBilList.add(oldRecBill);
                // Reversal-marked change records follow the red/blue path. All others update the
                // original receipt in place and are collected in recBilList for the
                // end-of-transaction contract refresh.
                if (HotAccountEnum.HOTBILL.getValue().equals(recChgBill.getString("hotaccount"))) {
                    if (erpTenant) {
                        logger.info("子租户红冲变更，收款单审核时不执行红冲逻辑，避免收款单产生错误。收款单的产生是在收款单确认收款时被同步到子租户");
                        // In this tenant the receipt is only flagged as reversed with status D.
                        // Nothing red or blue is created, and the save is batched after the loop.
                        firstBill.set("hotaccount", HotAccountEnum.HOTEDBILL.getValue());
                        firstBill.set("billstatus", "D");
                        firstRec.add(firstBill);
                    } else {
                        // 红冲处理
                        wbOldRecBills.add(oldRecBill);
                        recBillHotChange(recChgBill, firstBill);
                    }
                } else {
                    // 非红冲处理,更新第一次收款单
                    recBillChange(recChgBill, firstBill);
                    // 新的单据的，收款单变更对应的回写
                    recBilList.add(firstBill);
                }
            }
        }
        // Only the tenant-flagged receipts are saved here. The reversal and in-place paths save
        // inside their own methods.
        if (erpTenant && firstRec.size() > 0) {
            SaveServiceHelper.save(firstRec.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        logger.info("RecbillchangeAuditOp afterExecuteOperationTransaction start");
        for (DynamicObject[] hotBill : hotBills) {
        DynamicObject cancelRecBill = hotBill[0];
        DynamicObject newDelRecBill = hotBill[1];
        DynamicObject blueRecBill = hotBill[2];
        DynamicObject redRecBill = hotBill[3];
        // 红冲处理
        if (cancelRecBill != null) {
            // 取消回写核销单
            RecBillOverAmountHelper.getWriteBackVad(cancelRecBill, WriteBackOperateEnum.CANCELRECEIVE, false);
            // A red-bill voucher is requested only if the reversed receipt already had a voucher
            // and dealReverse produced a red bill.
            boolean isVoucher = cancelRecBill.getBoolean("isvoucher");
            // 源单已生成凭证的话，红冲单生成凭证
            if (isVoucher && newDelRecBill != null) {
                OperationResult operate = OperateServiceHelper.execOperateWithoutThrow("hotbillgeneratevoucher",
                        "cas_recbill", new Object[]{newDelRecBill.getPkValue()}, OperateOption.create());
                // The operation is run without throwing, so a missing or failed result is only
                // logged and the audit still succeeds.
                if (operate == null || !operate.isSuccess()) {
                    logger.info("[收款业务变更]源单已生成凭证，调用红冲单生成凭证操作失败，原因：{}",
                            operate == null ? "操作结果为null" : operate.getMessage());
                }
            }
        }
        // The blue bill is reloaded to pick up the state saved during the transaction, such as
        // status D. An autoSettle failure is caught and logged so it never undoes the committed
        // audit.
        if (blueRecBill != null && redRecBill != null) {
            blueRecBill = BusinessDataServiceHelper.loadSingle(blueRecBill.getPkValue(), "cas_recbill");
            logger.info("RecClaimToAccountOp autoSettle blueRecBill:" + blueRecBill.getPkValue());
            try {
                logger.info("结算处理蓝单id:{}-{},红单id:{}-{}", blueRecBill.getPkValue(), blueRecBill.getString("billno"),
                        redRecBill.getPkValue(), redRecBill.getString("billno"));
                DispatchServiceHelper.invokeBizService("fi", "ar", "recself", "autoSettle",
                        new Object[]{new DynamicObject[]{blueRecBill}, new DynamicObject[]{redRecBill}});
            } catch (Exception exc) {
                logger.error("RecClaimToAccountOp autoSettle error:", exc);
            }
        }
        }

    }

    /**
     * 业务变更时，处理红冲逻辑
     */
    private void recBillHotChange(DynamicObject recChgBill,
                                  DynamicObject firstBill) {
        // Nothing is reversed or saved when there is no source receipt.
        if (firstBill == null) {
            return;
        }
        DynamicObject recType = firstBill.getDynamicObject("receivingtype");

        // This copy becomes the new blue receipt that carries the changed data. Unlike the
        // snapshot clones, the last clone flag is true, and it is given its own bill number below.
        DynamicObject newRecBill3 = (DynamicObject) OrmUtils.clone(firstBill,
                firstBill.getDataEntityType(), true, true);
        RecBillHepler.clearBizFingerPrint(newRecBill3);
        String generateNumber = CodeRuleHelper.generateNumber("cas_recbill", newRecBill3, null, null);
        // If the coding rule yields no number, a fourteen-digit timestamp from year to second is
        // used instead.
        if (StringUtils.isEmpty(generateNumber)) {
            generateNumber = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        }
        newRecBill3.set("billno", generateNumber);
        // 执行红冲逻辑
        DynamicObject[] hotBill = new DynamicObject[]{firstBill, null, null, null};
        hotBills.add(hotBill);
        // The reversed receipt is already recorded at this point. If dealReverse returns null, the
        // method stops before the red bill is recorded and before the original receipt or the
        // blue copy is saved.
        DynamicObject newRecBill2 = RecBillHepler.dealReverse(firstBill, recChgBill.getDate("bizdate"));
        if (newRecBill2 == null) {
            return;
        }
        String entity = firstBill.getDataEntityType().getName();
        Long pk = (Long) firstBill.getPkValue();
        String sourceBillType = firstBill.getString("sourcebilltype");
        //找到源单
        Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(entity, new Long[]{pk});

        // Links the red bill to the same upstream bills as the original receipt. Only the ids
        // listed under the receipt's own sourcebilltype key are used.
        if (CasHelper.isNotEmpty(sourceBillType) && CasHelper.isNotEmpty(sourceBills) && sourceBills.size() > 0) {
            HashSet<Long> sourceBillIds = sourceBills.get(sourceBillType);
            CasBotpHelper.saveRelation(sourceBillType, sourceBillIds, "cas_recbill",
                    Long.valueOf(newRecBill2.getLong("id")));

        }

        hotBill[1] = newRecBill2;

        // Only part-receivable receiving types pair the original with the red bill for automatic
        // settlement after the transaction.
        if (recType != null && recType.getBoolean("ispartreceivable")) {
            hotBill[2] = firstBill;
            hotBill[3] = newRecBill2;
        }
        // A claim-center-sourced copy keeps its upstream link. Any other copy is pointed at the
        // red bill, whose id is stored as a string.
        boolean isNotice = "cas_claimcenterbill".equals(newRecBill3.getString("sourcebilltype"));
        if (!isNotice) {
            newRecBill3.set("sourcebilltype", "cas_recbill");
            newRecBill3.set("sourcebillid", String.valueOf(newRecBill2.getPkValue()));
        }
        // The blue copy records which receipt it replaces and starts without a voucher.
        newRecBill3.set("hotedrecvnum", firstBill.getString("billno"));
        newRecBill3.set("hotedrecvid", firstBill.getLong("id"));
        newRecBill3.set("isvoucher", false);
        // dealRecBillHot copies the change data into the blue copy and saves it, so its id is
        // available for the relation saved after the original is marked D.
        dealRecBillHot(recChgBill, newRecBill3);
        // 第一次收款单，置为已生成D状态
        firstBill.set("billstatus", "D");
        SaveServiceHelper.save(new DynamicObject[]{firstBill});
        // Same upstream linkage as for the red bill, now for the blue copy. Afterwards the blue
        // copy's drafts get receipt type 1 through the reversal branch of updateDraftRecType.
        if (CasHelper.isNotEmpty(sourceBillType) && CasHelper.isNotEmpty(sourceBills) && sourceBills.size() > 0) {
            HashSet<Long> sourceBillIds = sourceBills.get(sourceBillType);
            CasBotpHelper.saveRelation(sourceBillType, sourceBillIds, "cas_recbill",
                    Long.valueOf(newRecBill3.getLong("id")));

        }

        // 更新草稿箱引用的收款单
        updateDraftRecType(newRecBill3, "1", true, true);
    }

    /**
     * In-place path. The receipt takes the change record's bbillstatus as its status, and journals
     * are refreshed only when that status is the paid status.
     */
    public void recBillChange(DynamicObject recChgBill, DynamicObject firstBill) {
        dealRecBill(recChgBill, firstBill, recChgBill.getString("bbillstatus"), Boolean.FALSE);
        // 更新变更后的银行日记账信息
        updateJournal(firstBill);
    }

    /**
     * 收款单业务变更，更新新的变更后收款单分录信息
     *
     * @param recChgBill 收款单变更单
     * @param firstBill  第一次收款单
     */
    private void dealRecBill(DynamicObject recChgBill, DynamicObject firstBill, String billStatus, Boolean isHot) {
        srcRecBillId = (Long) firstBill.getPkValue();
        MainEntityType transEntityType = EntityMetadataCache.getDataEntityType("cas_recbill_change");
        // The change entity's filter fields decide which header values can be copied. Fields on
        // entry or infoentry are skipped and handled by the entry merge below.
        List<FilterField> transFields = new EntityTypeUtil().getFilterFields(transEntityType);
        MainEntityType recEntityType = EntityMetadataCache.getDataEntityType("cas_recbill");

        // A local pre-change clone, used after the save to release its drafts and to detach the
        // drafts it referenced.
        DynamicObject oldRecBill = (DynamicObject) OrmUtils.clone(firstBill, firstBill.getDataEntityType(), true, false);
        RecBillHepler.clearBizFingerPrint(oldRecBill);

        List<FilterField> recFields = new EntityTypeUtil().getFilterFields(recEntityType);
        // Source field keys present on the receipt entity. A change field is copied only if its
        // key is in this set.
        Set<String> fieldSet = new HashSet<>(recFields.size());
        for (FilterField field : recFields) {
            fieldSet.add(field.getSrcFieldKey());
        }
        Set<String> hasSetValue = new HashSet<>(transFields.size());
        String ItemPayer = "";
        // 获取收款单变更实体的所有主属性
        for (FilterField transField : transFields) {
            if (transField.getFullFieldName().startsWith("entry")
                    || transField.getFullFieldName().startsWith("infoentry")) {
                continue;
            }
            String fieldName = transField.getSrcFieldKey();
            IDataEntityProperty fieldProp = transField.getSrcFieldProp();

            // Skips the excluded keys, keys already copied, and date, time, creator and modifier
            // properties. bizdate and exratedate always pass this check. For example, a
            // CreateDateProp field is skipped, while bizdate, a DateProp, is copied.
            if ((removeFields().contains(fieldName) || hasSetValue.contains(fieldName)
                    || (fieldProp instanceof DateProp) || (fieldProp instanceof TimeProp) || (fieldProp instanceof DateTimeProp)
                    || (fieldProp instanceof ModifyDateProp) || (fieldProp instanceof CreateDateProp) || (fieldProp instanceof CreaterProp)
                    || (fieldProp instanceof ModifierProp)) && !"bizdate".equals(fieldName) && !fieldName.equals("exratedate")) {
                continue;
            }
            // 获取收款单相同的字段
            if (fieldSet.contains(fieldName) && !"biztype".equals(fieldName) && firstBill.containsProperty(fieldName)
                    && recChgBill.containsProperty(fieldName) && !"transbillid".equals(fieldName) && !"payeebank".equals(fieldName)) {
                // Also requires both objects to carry the property. biztype, transbillid and
                // payeebank are never overwritten on this path.
                firstBill.set(fieldName, recChgBill.get(fieldName));
                hasSetValue.add(fieldName);
            }
            // payer is read after it may have been copied on this same iteration, so itempayer
            // receives the changed payer value.
            if ("payer".equals(fieldName)) {
                ItemPayer = firstBill.getString("payer");
            }
        }
        if (CasHelper.isNotEmpty(ItemPayer)) {
            firstBill.set("itempayer", ItemPayer);
        }

        DynamicObjectCollection recChgEntrys = recChgBill.getDynamicObjectCollection("entry");
        // 红冲时清空原分录
        if (isHot) {
            // Only the reversal form clears the entries. recBillChange always passes false, so its
            // call takes the merge branch.
            firstBill.set("entry", null);
        }
        DynamicObjectCollection recFirstEntrys = firstBill.getDynamicObjectCollection("entry");
        // Entry fields are copied only when the key exists in both the change entity's and the
        // receipt's entry property sets.
        Set<String> chgFields =
                EntityPropertyHelper.getEntryPropertiesWithoutSubEntry("cas_recbill_change", "entry.");
        Set<String> changeFields =
                EntityPropertyHelper.getEntryPropertiesWithoutSubEntry("cas_recbill", "entry.");
        // 红冲时按变更单分录重新生成分录
        if (isHot) {
            recChgEntrys.forEach(entry -> {
                DynamicObject newEntry = recFirstEntrys.addNew();
                for (String chgField : chgFields) {
                    if (changeFields.contains(chgField)) {
                        newEntry.set(chgField, entry.get(chgField));
                    }
                }
            });
        } else {
            // 1. 获取收款单变更分录中的已有的源单ID列表
            Set<Long> recChgEntryIds =
                    recChgEntrys.stream().map(v -> v.getLong("e_sourcerecbillentryid"))
                            .collect(Collectors.toSet());
            // 2. 将老单据中，被删除的分录真实删除（子孙分录全部删除）
            Iterator<DynamicObject> iterator = recFirstEntrys.iterator();
            // A receipt entry whose id is not referenced by any change entry's
            // e_sourcerecbillentryid is removed. With receipt entries 11, 12 and 13 and change
            // entries pointing to 11, 13 and none, entry 12 is deleted.
            while (iterator.hasNext()) {
                DynamicObject nextDt = iterator.next();
                Long recEntryId = nextDt.getLong("id");
                if (!recChgEntryIds.contains(recEntryId)) {
                    // 被删除的分录，直接删除
                    iterator.remove();
                }
            }
            // 3. 将老单据中，收款单变更单中的分录数值替换老单据中对应的分录（子孙分录替换成收款单变更单数值）
            // 3.1. 将收款单变更单ID对应的主表中的老分录的所有字段和已有分录进行覆盖
            for (DynamicObject recFirstEntry : recFirstEntrys) {
                // 查找收款单中与之对应的收款单变更单中的分录
                for (DynamicObject recChgEntry : recChgEntrys) {
                    Long recChgEntryLong = recChgEntry.getLong("e_sourcerecbillentryid");
                    // Each remaining receipt entry is overwritten field by field from every change
                    // entry whose source entry id equals its own id.
                    if (recChgEntryLong.compareTo(recFirstEntry.getLong("id")) == 0) {
                        // 查找到有对应值
                        for (String chgField : chgFields) {
                            if (changeFields.contains(chgField)) {
                                recFirstEntry.set(chgField, recChgEntry.get(chgField));
                            }
                        }
                    }
                }
            }

            // 4. 将新增的分录增加进去（子孙分录跟随新增）
            for (DynamicObject recChgEntry : recChgEntrys) {
                Long recChgEntryLong = recChgEntry.getLong("e_sourcerecbillentryid");
                // A change entry with an empty source entry id is appended as a new entry. In the
                // example above, the receipt ends with entries 11, 13 and one new entry.
                if (EmptyUtil.isEmpty(recChgEntryLong)) {
                    // 无对应值，属于新增
                    DynamicObject newEntry = recFirstEntrys.addNew();
                    for (String chgField : chgFields) {
                        if (changeFields.contains(chgField)) {
                            newEntry.set(chgField, recChgEntry.get(chgField));
                        }
                    }
                }
            }
        }

        // Drafts are copied before the save so the receipt's draft fields are saved in the same
        // call.
        copyDraftInfos(recChgBill, firstBill);
        // The status comes from the caller, and hotaccount is reset to a single space.
        firstBill.set("billstatus", billStatus);
        firstBill.set("hotaccount", " ");
        SaveServiceHelper.save(new DynamicObject[]{firstBill});
        //更新收款单分录分录序号
        String updateStr = "UPDATE T_CAS_ReceivingBillEntry SET FSEQ =? WHERE FENTRYID=?";
        // The receipt is reloaded after the save so newly added entries have ids. Their FSEQ is
        // then rewritten 1..n in loaded order by direct SQL; in the example, 11, 13 and the new
        // entry get 1, 2 and 3.
        DynamicObject firstBillNew =
                BusinessDataServiceHelper.loadSingle(recChgBill.get("sourcebillid"), "cas_recbill");
        DynamicObjectCollection recEntrys = firstBillNew.getDynamicObjectCollection("entry");
        List<Object[]> updateParams = new ArrayList<>(recEntrys.size());
        for (int i = 0; i < recEntrys.size(); i++) {
            SqlParameter[] params = new SqlParameter[2];
            params[0] = new SqlParameter(":FSEQ", java.sql.Types.BIGINT, (i + 1));
            params[1] = new SqlParameter(":FENTRYID", java.sql.Types.BIGINT, (recEntrys.get(i)).get("id"));
            updateParams.add(params);
        }
        DB.executeBatch(DBRouteConst.cas, updateStr, updateParams);
        // Draft locks are released for both the pre-change and the changed receipt. Then the old
        // references are removed with an empty receipt type, and after that the new references are
        // added with type 1.
        draftLockServiceHelper.releaseDrafts(new DynamicObject[]{firstBill, oldRecBill});
        updateDraftRecType(oldRecBill, "", false, false);
        updateDraftRecType(firstBill, "1", true, false);
    }


    /**
     * Does nothing when the receipt has no drafts. The in-place branch asks DraftHelper to add or
     * delete the receipt's draft links and then sets rectype on what it returns. The reversal
     * branch only sets rectype on the referenced drafts.
     */
    private void updateDraftRecType(DynamicObject recBill, String recType, boolean isNewDraft, boolean isHotChange) {
        DynamicObjectCollection oldDrafts = recBill.getDynamicObjectCollection("draftbill");
        if (!oldDrafts.isEmpty()) {
            // Draft ids come from the fbasedataid of each multi-basedata row in draftbill.
            Set<Long> oldDraftIds =
                    oldDrafts.stream().map(d -> d.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            if (!isHotChange) {
                String billType = "cdm_receivablebill";
                String opStr = "delete";
                if (isNewDraft) {
                    opStr = "add";
                }
                Set<DynamicObject> needUpdateDySet =
                        DraftHelper.updateDraftCasEntry(recBill, oldDraftIds, billType, opStr, "");
                for (DynamicObject needUpdateDy : needUpdateDySet) {
                    needUpdateDy.set("rectype", recType);

                }

                // The save runs in its own new transaction. A failure is logged and rolls back
                // only this draft update, not the audit.
                try (TXHandle h = TX.requiresNew("RecbillchangeAuditOp.updateDraftRecType")) {
                    try {
                        SaveServiceHelper.save(needUpdateDySet.toArray(new DynamicObject[]{}));
                    } catch (Exception e1) {
                        logger.error(e1);
                        h.markRollback();
                    }
                }

            } else {
                // Loads only id and rectype, so the update below touches just the receipt type of
                // each draft.
                DynamicObject[] recBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id,rectype",
                        new QFilter[]{new QFilter("id", "in", oldDraftIds)});
                DynamicObject[] updateDrafts = Arrays.stream(recBills).map(draft -> {
                    // 更新草稿的收款类型
                    draft.set("rectype", recType);
                    return draft;
                }).toArray(DynamicObject[]::new);
                try (TXHandle h = TX.requiresNew("RecbillchangeAuditOp.updateDraftRecType")) {
                    try {
                        SaveServiceHelper.update(updateDrafts);
                    } catch (Exception e1) {
                        logger.error(e1);
                        h.markRollback();
                    }
                }

            }

        }
    }

    /**
     * 收款单业务变更，红冲处理，更新新的变更后收款单分录信息
     *
     * @param recChgBill 收款单变更单
     * @param firstBill  红冲后新生成的收款单
     */
    private void dealRecBillHot(DynamicObject recChgBill, DynamicObject firstBill) {
        // Header copy matches dealRecBill except that payeebank is not excluded and payer is read
        // as a Long.
        MainEntityType transEntityType = EntityMetadataCache.getDataEntityType("cas_recbill_change");
        List<FilterField> transFields = new EntityTypeUtil().getFilterFields(transEntityType);
        MainEntityType recEntityType = EntityMetadataCache.getDataEntityType("cas_recbill");

        List<FilterField> recFields = new EntityTypeUtil().getFilterFields(recEntityType);
        Set<String> fieldSet = new HashSet<>(recFields.size());
        for (FilterField field : recFields) {
            fieldSet.add(field.getSrcFieldKey());
        }
        Set<String> hasSetValue = new HashSet<>(transFields.size());
        Long ItemPayer = null;
        // 获取收款单变更实体的所有主属性
        for (FilterField transField : transFields) {
            if (transField.getFullFieldName().startsWith("entry")
                    || transField.getFullFieldName().startsWith("infoentry")) {
                continue;
            }
            String fieldName = transField.getSrcFieldKey();
            IDataEntityProperty fieldProp = transField.getSrcFieldProp();

            if ((removeFields().contains(fieldName) || hasSetValue.contains(fieldName)
                    || (fieldProp instanceof DateProp) || (fieldProp instanceof TimeProp) || (fieldProp instanceof DateTimeProp)
                    || (fieldProp instanceof ModifyDateProp) || (fieldProp instanceof CreateDateProp) || (fieldProp instanceof CreaterProp)
                    || (fieldProp instanceof ModifierProp)) && !"bizdate".equals(fieldName) && !fieldName.equals("exratedate")) {
                continue;
            }
            // 获取收款单相同的字段
            if (fieldSet.contains(fieldName) && !"biztype".equals(fieldName) && firstBill.containsProperty(fieldName)
                    && recChgBill.containsProperty(fieldName) && !"transbillid".equals(fieldName)) {
                firstBill.set(fieldName, recChgBill.get(fieldName));
                hasSetValue.add(fieldName);
            }
            if ("payer".equals(fieldName)) {
                ItemPayer = firstBill.getLong("payer");
            }
        }
        if (CasHelper.isNotEmpty(ItemPayer)) {
            firstBill.set("itempayer", ItemPayer);
        }

        DynamicObjectCollection recChgEntrys = recChgBill.getDynamicObjectCollection("entry");
        DynamicObjectCollection recFirstEntrys = firstBill.getDynamicObjectCollection("entry");
        // Entries cloned from the original are dropped. Every change entry becomes a new entry,
        // with no matching by source entry id.
        recFirstEntrys.clear();
        Set<String> chgFields =
                EntityPropertyHelper.getEntryPropertiesWithoutSubEntry("cas_recbill_change", "entry.");
        Set<String> changeFields =
                EntityPropertyHelper.getEntryPropertiesWithoutSubEntry("cas_recbill", "entry.");
        recChgEntrys.forEach(entry -> {
            DynamicObject newEntry = recFirstEntrys.addNew();
            for (String chgField : chgFields) {
                if (changeFields.contains(chgField)) {
                    newEntry.set(chgField, entry.get(chgField));
                }
            }
        });

        copyDraftInfos(recChgBill, firstBill);
        firstBill.set("hotaccount", " ");
        // Status A, together with the customsign variable, is applied through the cas_recbill save
        // operation rather than a direct persistence save.
        firstBill.set("billstatus", "A");
        OperateOption option = OperateOption.create();
        option.setVariableValue("customsign", "cas_recbill_copy");
        OperateServiceHelper.execOperate("save", "cas_recbill", new DynamicObject[]{firstBill}, option);
    }

    /**
     * Replaces draftbill and cas_draftinfo wholesale with the change record's values. An empty
     * change record clears both. Receipt types without cas_draftinfo are left untouched.
     */
    private void copyDraftInfos(DynamicObject recChgBill, DynamicObject recBill) {
        DynamicObjectType recEntityType = recBill.getDynamicObjectType();
        DynamicProperty casDraftinfo =
                recEntityType.getProperty("cas_draftinfo");
        if (casDraftinfo == null) {
            return;
        }
        DynamicObjectType draftinfoType = ((DynamicCollectionProperty) casDraftinfo).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection newRecBillDraftEntrys = new DynamicObjectCollection(draftinfoType, recBill);
        DynamicObjectCollection chgDraftBills = recChgBill.getDynamicObjectCollection("draftbill");
        final DynamicObjectCollection draftDataColl;
        if (EmptyUtil.isNoEmpty(chgDraftBills)) {
            DynamicObject[] drafts =
                    chgDraftBills.stream().map(d -> d.getDynamicObject("fbasedataid")).toArray(DynamicObject[]::new);
            // Builds a multi-basedata collection for draftbill from the draft objects referenced
            // by the change record.
            draftDataColl = MultiBaseDataHelper.generateMultiPropValue(recBill, "draftbill", drafts);

            // 复制收款单变更单中草稿箱关联分录数据
            DynamicObjectCollection recChgDraftEntrys = recChgBill.getDynamicObjectCollection("cas_draftinfo");
            // Every serializable property is copied by name into a fresh row, and the id is
            // cleared so each row is stored as a new row of this receipt.
            List<IDataEntityProperty> properties = draftinfoType.getJsonSerializerProperties();

            for (DynamicObject recChgDraftEntry : recChgDraftEntrys) {
                DynamicObject newDraftObj = new DynamicObject(draftinfoType);
                for (IDataEntityProperty property : properties) {
                    newDraftObj.set(property.getName(), recChgDraftEntry.get(property.getName()));
                }
                newDraftObj.set("id", null);
                newRecBillDraftEntrys.add(newDraftObj);
            }
        } else {
            // No drafts on the change record produce an empty draftbill collection.
            draftDataColl = MultiBaseDataHelper.generateMultiPropValue(recBill, "draftbill", new DynamicObject[0]);
        }
        recBill.set("draftbill", draftDataColl);
        recBill.set("cas_draftinfo", newRecBillDraftEntrys);
    }

    /**
     * 更新变更后的银行日记账信息
     */
    public void updateJournal(DynamicObject bill) {
        // Journals are refreshed only for receipts in the paid status.
        if (!BillStatusEnum.PAY.getValue().equals(bill.getString("billstatus"))) {
            return;
        }
        DynamicObject[] journals = null;
        QFilter filters = new QFilter("sourcebilltype", "=", "cas_recbill").and("sourcebillid", "=",
                bill.getPkValue());
        // A bank account selects the bank journal with all its properties, and a cash account
        // selects the cash journal with a fixed field list. With neither account set, nothing is
        // loaded and the method returns.
        if (bill.getDynamicObject("accountbank") != null) {
            journals = BusinessDataServiceHelper.load("cas_bankjournal",
                    String.join(",", EntityPropertyHelper.getEntryPropertys("cas_bankjournal", "")),
                    new QFilter[]{filters});
        } else if (bill.getDynamicObject("accountcash") != null) {
            journals = BusinessDataServiceHelper.load("cas_cashjournal",
                    "id,settlementtype,settlementnumber,direction,bizdate,bookdate,oppunit,oppacctnumber,oppbank,org,accountbank,entry.e_amount,entry.e_localamount,entry.e_fundflowitem",
                    new QFilter[]{filters});
        }
        if (journals == null) {
            return;
        }
        boolean isClaimNoticeSource = "cas_claimcenterbill".equals(bill.getString("sourcebilltype"));
        for (DynamicObject journal : journals) {
            journal.set("settlementtype", bill.get("settletype"));
            journal.set("settlementnumber", bill.get("settletnumber"));
            journal.set("bizdate", bill.get("bizdate"));
            // Read per journal from the receipt's org. bookdate follows bizdate only when cs104 is
            // 1 and the receipt is not claim-center-sourced.
            int CS104 =
                    SystemParameterHelper.getParameterInteger(bill.getDynamicObject("org").getLong("id"), "cs104");
            if (1 == CS104 && !isClaimNoticeSource) {
                journal.set("bookdate", bill.get("bizdate"));
            }
            journal.set("oppunit", bill.get("payername"));
            journal.set("oppacctnumber", bill.get("payeracctbanknum"));
            DynamicObject payerBank = bill.getDynamicObject("f7_payerbank");
            // The payer bank reference name is preferred, with the free-text payer bank name as
            // fallback.
            if (payerBank != null) {
                journal.set("oppbank", payerBank.getString("name"));
            } else {
                journal.set("oppbank", bill.getString("payerbankname"));
            }
            //变更对方信息时需同时变更日记账的金额信息
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            DynamicObjectCollection journalEntrys = journal.getDynamicObjectCollection("entry");
            // Journal entries are rebuilt, one for each receipt entry, carrying actual amount,
            // local amount and fund-flow item. Journal entries without a matching receipt entry
            // disappear.
            journalEntrys.clear();
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject journalEntry = journalEntrys.addNew();
                DynamicObject recentryInfo =
                        entry.get(i);
                journalEntry.set("e_amount", recentryInfo.getBigDecimal("e_actamt"));
                journalEntry.set("e_localamount", recentryInfo.getBigDecimal("e_localamt"));
                journalEntry.set("e_fundflowitem", recentryInfo.getDynamicObject("e_fundflowitem"));
            }
        }
        // After saving, the journals are passed to CasBankJournalHelper.updateBillValue.
        SaveServiceHelper.save(journals);
        CasBankJournalHelper.updateBillValue(journals);
    }

    /**
     * 返回变更时不复制到收款单的字段
     */
    public Set<String> removeFields() {
        // A new set is built on every call, and both header-copy loops call this once per field.
        Set<String> sets = new HashSet<>(20);
        sets.add("billno");
        sets.add("billstatus");
        sets.add("sourcebillid");
        sets.add("sourcebilltype");
        sets.add("sourcebillnumber");
        sets.add("auditor");
        sets.add("contractnumber");
        sets.add("recamount");
        sets.add("category");
        sets.add("settleremark");
        sets.add("isvoucher");
        sets.add("isorgsdivide");
        sets.add("issupplecontract");
        sets.add("vouchernum");
        sets.add("hotaccount");
        sets.add("isunclaim");
        sets.add("hotedrecvnum");
        sets.add("hotedrecvid");
        sets.add("bizfingerprint");
        sets.add("unsettleamount");
        sets.add("unsettleamountbase");
        sets.add("settleamount");
        sets.add("settleamountbase");
        sets.add("settlestatus");
        return sets;
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // Runs after every change record has been processed, using the lists filled during
        // beginOperationTransaction.
        dealChangeData(e.getDataEntities(), oldRecBilList, recBilList);

        // Only snapshots of receipts that went through the reversal path are written back here.
        if (EmptyUtil.isNoEmpty(wbOldRecBills)) {
            // 回写交易明细
            RecClaimBillHelper.writeBackTransDetail(wbOldRecBills.toArray(new DynamicObject[]{}), false);
        }

    }

    /**
     * 处理红冲和非红冲变更前后业务数据
     *
     * @param oldRecBilList
     * @param recBilList
     */
    private void dealChangeData(DynamicObject[] changeBills, List<DynamicObject> oldRecBilList,
                                List<DynamicObject> recBilList) {
        List<DynamicObject> recBillChangeList = new ArrayList<>(10);
        List<Long> recBillIdList = new ArrayList<>(10);
        Map<Long, String> recBillMap = new HashMap<>(8);
        for (DynamicObject recbill : changeBills) {
            // Only change records with an empty hotaccount count as in-place changes for revenue
            // write-back.
            if (EmptyUtil.isEmpty(recbill.getString("hotaccount"))) {
                recBillChangeList.add(recbill);
                recBillIdList.add(recbill.getLong("sourcebillid"));
            }
        }
        // A single query reads the current status of all affected receipts after the in-place
        // saves.
        QFilter qFilter = new QFilter("id", "in", recBillIdList);
        DynamicObjectCollection recbills =
                QueryServiceHelper.query("cas_recbill", "id,billstatus", new QFilter[]{qFilter});
        for (DynamicObject recbill : recbills) {
            recBillMap.put(recbill.getLong("id"), recbill.getString("billstatus"));
        }
        // An async global session is opened. A revenue write-back is registered only for change
        // records whose receipt is now in the paid status.
        ECGlobalSession.begin("ar_recbillchangedaudit", DBRoute.of("cas"), true);
        ECGlobalSession.setAsync(true);
        for (DynamicObject recbillChange : recBillChangeList) {
            String billstatus = recBillMap.get(recbillChange.getLong("sourcebillid"));
            if (BillStatusEnum.PAY.getValue().equals(billstatus)) {
                CommonParam param = new CommonParam();
                param.put("recBillIdList", Collections.singletonList(recbillChange.getLong("sourcebillid")));
                param.put("recChangedBillId", recbillChange.getLong("id"));
                // 反写营收数据
                ECGlobalSession.register("fi", "ar", "RecBillChangedEC", param);
            }
        }

        // Contracts are converted with false for the pre-change snapshots, including those of
        // reversed receipts. The in-place receipts are then reloaded by id and converted with
        // true.
        RecSaleServiceHelper.convertSaleAndContract(oldRecBilList.toArray(new DynamicObject[]{}), false);
        Object[] ids = recBilList.stream().map(DynamicObject::getPkValue).toArray();
        DynamicObject[] newRecBills = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("cas_recbill"));
        // 新增或修改营收合同
        RecSaleServiceHelper.convertSaleAndContract(newRecBills, true);
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        DataLocker dataLocker = new DataLocker();
        // Releases only the locks this operation acquired, whether or not the operation succeeded.
        if (EmptyUtil.isNoEmpty(successLockKeys)) {
            dataLocker.batchRelease(successLockKeys, "cas_recbill_change", "recbill_change");
        }
        super.onReturnOperation(e);
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // Rollback releases the same locks, so a failed transaction does not leave change records
        // locked.
        DataLocker dataLocker = new DataLocker();
        if (EmptyUtil.isNoEmpty(successLockKeys)) {
            dataLocker.batchRelease(successLockKeys, "cas_recbill_change", "recbill_change");
        }
    }
}
