/*
 * Checks a batch of receipt bills before the receive-confirmation operation runs, adding error
 * messages to each bill that breaks a rule. validate first collects ids, orgs and flags from all
 * bills. It then loads the shared data in bulk: system parameters, cash-management init records,
 * lock state, stored statuses, voucher state and downstream transfer records. Each bill then goes
 * through a chain of checks, where a failure usually skips that bill's remaining checks. Bills
 * that need a journal booking are gathered and handed together to the injected
 * JournalServiceAdapter, and any per-bill exception it reports becomes an error message at the
 * end.
 */
package kd.fi.cas.validator.recchg;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.errorcode.CasErrorCode;
import kd.fi.cas.business.errorcode.ReceivErrorCode;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.RecBillBookJournalbuilder;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.MultiBaseDataHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.tuple.Pair;

@SdkDeprecated
public class RecBillRecValidator extends AbstractValidator {
    /**
     * Set once by the constructor and used only at the end of validate, to check journal books for
     * the bills collected for booking.
     */
    private JournalServiceAdapter journalServiceAdapter = null;

    @SdkDeprecated
    public RecBillRecValidator(JournalServiceAdapter journalServiceAdapter) {
        this.journalServiceAdapter = journalServiceAdapter;
    }

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        // The operation name is loaded from a resource key, with the Chinese text as the default.
        setOperationName(ResManager.loadKDString("收款单收款", "ReceivRecOp_0", "fi-cas-opplugin", new Object[0]));
    }

    @Override
    public void validate() {
        //是否代理结算
        boolean isContainAgent = false;
        //存放单据IDs
        Set<Object> idSet = new HashSet<>(this.dataEntities.length);
        // String ids are kept separately because the lock lookup takes strings, and the lock check
        // later compares against info.getString("id").
        List<String> ids = new ArrayList<>(this.dataEntities.length);
        //业务组织
        Set<Long> orgIdSet = new HashSet<>(this.dataEntities.length);
        // 存放结算中心代收类型的单据
        Set<Object> needInfoFinalIdSet = new HashSet<>(10);
        // First pass only collects data and adds no messages; every lookup below is batched from
        // these sets.
        for (ExtendedDataEntity info : this.dataEntities) {
            DynamicObject one = info.getDataEntity();
            idSet.add(one.getLong("id"));
            ids.add(one.getString("id"));
            orgIdSet.add(one.getLong("org.id"));
            if (one.getBoolean("isagent")) {
                isContainAgent = true;
            }
            // 记录结算中心代收类型的单据
            String receivingType = one.getDynamicObject("receivingtype").getString("biztype");
            if (PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(receivingType)) {
                needInfoFinalIdSet.add(one.getLong("id"));
            }
        }
        // The default (true, "") means the push configuration passed; it is replaced only when
        // some bill is an agent bill and checkpush throws, and that one message is then reused for
        // every agent bill.
        Pair<Boolean, String> agentTransInfo = Pair.of(true, "");
        //代理结算时校验收款单的下推配置
        if (isContainAgent) {
            try {
                CasBotpHelper.checkpush("cas_recbill", new String[]{"cas_recbill"});
            } catch (KDException e) {
                agentTransInfo = Pair.of(false, e.getMessage());
            }
        }
        //组织系统参数
        Map<String, Map<String, Object>> systemParamsMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIdSet));
        //组织票据系统参数
        Map<String, Map<String, Object>> systemParamsCdmMap = SystemParameterHelper.getSystemParamsCdmByOrgIds(new ArrayList<>(orgIdSet));
        //确认收款传入的是票据
        boolean containDraftbillno = getOption().containsVariable("draftbillno");
        DynamicObject draftBill = null;
        ArrayList<DynamicObject> bizBills = new ArrayList<>(10);
        if (containDraftbillno) {
            Object draftBillId = getOption().getVariableValue("draftbillno");
            //获取票据对象
            draftBill = BusinessDataServiceHelper.loadSingle(draftBillId, "cdm_draftbillf7");
        }
        //检查收款单凭证冲销是否完成
        Map<Object, Boolean> voucherNotSubmitMap = VoucherBookHelper.checkVoucherNotSubmit(idSet, "cas_recbill");
        Map<Object, List<DynamicObject>> pkAndFinalMap = new HashMap<>(needInfoFinalIdSet.size());
        // The query runs only when at least one settlement-center-collect bill exists; grouping by
        // sourcebillid lets pkAndFinalMap.get(pk) return the downstream records of one bill.
        if (needInfoFinalIdSet.size() > 0) {
            QFilter qFilter = new QFilter("sourcebillid", "in", needInfoFinalIdSet);
            DynamicObjectCollection recTransBillRecordColl = QueryServiceHelper.query("ifm_rectransbill", "id,sourcebillid", new QFilter[]{qFilter});
            pkAndFinalMap = recTransBillRecordColl.stream().collect(Collectors.groupingBy((item) -> {
                return item.get("sourcebillid");
            }));
        }
        //判断是否被锁定
        List<String> lockedIds = TxCheckUtil.getLocked(ids);
        // Locked bills are rejected only when the isLock option is not "true".
        String isLock = "false";
        if (getOption().containsVariable("isLock")) {
            isLock = getOption().getVariableValue("isLock");
        }
        //获取单据头的单据状态状态
        DynamicObjectCollection dbBills = QueryServiceHelper.query(getEntityKey(), "id,billstatus", new QFilter("id", "in", idSet).toArray());
        Map<Long, String> statusMap = dbBills.stream().collect(Collectors.toMap((d) -> {
            return d.getLong("id");
        }, (d) -> {
            return d.getString("billstatus");
        }));
        // syncBookDate and orgParamMap each project one per-org parameter out of systemParamsMap,
        // keyed by the org id string, for BookDateHelper and the booking decision.
        Map<String, Object> syncBookDate = systemParamsMap.entrySet().stream().collect(Collectors.toMap((entry) -> {
            return entry.getKey();
        }, (entry) -> {
            return entry.getValue().get("cs1052");
        }));
        Map<Long, DynamicObject> initCashes = SystemStatusCtrolHelper.loadCashMgtInit(orgIdSet);
        Map<String, Object> orgParamMap = systemParamsMap.entrySet().stream().collect(Collectors.toMap((entry) -> {
            return entry.getKey();
        }, (entry) -> {
            return entry.getValue().get("cs105");
        }));
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // Runs for every bill before any check, so bills rejected below still go through the
            // booking-date step.
            setBookPayDate(systemParamsMap, syncBookDate, initCashes, info, orgParamMap);
            if (!"true".equals(isLock) //未传入加锁标识
                    && lockedIds.contains(info.getString("id"))) {  // 且发现已被锁
                // 当前正在进行分布式事务处理, 不能进行操作
                String error = ResManager.loadKDString("还在分布式事务中，不能操作。", "PaymentCancelPayValidator_5", "fi-cas-opplugin", new Object[0]);
                addMessage(dataEntity, error, ErrorLevel.Error);
            }
            //从单据头上获取单据状态值，来判断单据状态是否满足条件
            String billStatus = "true".equals(getOption().getVariables().get("isHot")) ? info.getString("billstatus") : statusMap.get(Long.valueOf(info.getLong("id")));
            ReceivErrorCode receivErrorCode = new ReceivErrorCode();
            // Only audited bills continue; any other status yields a single status error and no
            // further checks.
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                addMessage(dataEntity, receivErrorCode.STATUS_CANNOT_REC().getMessage(), ErrorLevel.Error);
            } else {
                DynamicObject org1 = info.getDynamicObject("org");
                Long currOrgId = org1.getLong("id");
                DynamicObject orgInit = initCashes.get(currOrgId);
                //判断资金管理是否初始化
                if (!SystemStatusCtrolHelper.isInitEnable(orgInit)) {
                    addErrorMessage(dataEntity, SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org1, "name")));
                    continue;
                }
                //当前期间
                DynamicObject period = orgInit.getDynamicObject("currentperiod");
                if (period == null) {
                    addMessage(dataEntity, new CasErrorCode().CURRENTPERIOD_IS_NULL().getMessage(), ErrorLevel.Error);
                } else {
                    //我方银行账户
                    DynamicObject accountBank = info.getDynamicObject("accountbank");
                    // Closed account, pending voucher reversal and the remaining checks form an
                    // else-if chain, so at most one of the first two messages is added.
                    if (null != accountBank && "closed".equals(accountBank.getString("acctstatus"))) {
                        //账户已销户，无法进行业务处理。
                        addMessage(dataEntity, String.format(ResManager.loadKDString("账户%s已销户，无法进行业务处理。", "PaymentErrorCode_47", "fi-cas-business", new Object[0]),
                                accountBank.getString("number")), ErrorLevel.Error);
                    } else if (voucherNotSubmitMap.get(info.getPkValue()).booleanValue()) {
                        //凭证冲销未完成，无法确认收款。
                        addMessage(dataEntity, ResManager.loadKDString("凭证冲销未完成，无法确认收款。",
                                "RecBillRecImpl_10", "fi-cas-business", new Object[0]), ErrorLevel.Error);
                    } else {
                        // For agent bills, any entry row without realreccompany adds an error, and
                        // a failed push-configuration check adds its message and skips the rest of
                        // the bill.
                        if (info.getBoolean("isagent")) {
                            DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
                            boolean isNullRealRecCompany = entry.stream().anyMatch(s -> s.get("realreccompany") == null);
                            if (isNullRealRecCompany) {
                                addMessage(dataEntity, receivErrorCode.TRAG_CANNOT_REC().getMessage(), ErrorLevel.Error);
                            }
                            if (!(agentTransInfo.getKey()).booleanValue()) {
                                addMessage(dataEntity, agentTransInfo.getRight(), ErrorLevel.Error);
                                continue;
                            }
                        }
                        String sourceBillType = (String) info.get("sourcebilltype");
                        String hotAccount = (String) info.get("hotaccount");
                        // 未传入票据，且不是来源于认领中心单、认领单，hotaccount也不为2时，校验结算方式的票据选择
                        if (!containDraftbillno && !"cas_claimcenterbill".equals(sourceBillType) && !"cas_claimbill".equals(sourceBillType) && !HotAccountEnum.HOTBILL.getValue().equals(hotAccount)) {
                            String key = DraftHelper.getKey(info.get("settletype"));
                            String msg = "";
                            Boolean orgCS123Bool = (Boolean) systemParamsMap.get(currOrgId.toString()).get("cs123");
                            // With the org's cs123 parameter true and a settlement type that needs
                            // a draft, the bill passes only if the draftids option is present;
                            // otherwise an error is added and the bill is skipped.
                            if (orgCS123Bool != null && orgCS123Bool.booleanValue() && PaymentBillPluginHelper.needSelectedDraft(info)) {
                                if (!getOption().containsVariable("draftids")) {
                                    msg = ResManager.loadKDString("结算方式类别为汇票或支票或本票的收款单不支持批量确认收款，请选择单笔数据进行确认收款。", "RecBillRecImpl_49", "fi-cas-business", new Object[0]);
                                    addMessage(dataEntity, msg, ErrorLevel.Error);
                                    continue;
                                }
                            } else {
                                // A bill that already carries draftbill rows gets an empty
                                // message; otherwise DraftHelper supplies one, and an error is
                                // raised only when both the settlement key and the message are
                                // non-empty.
                                DynamicObjectCollection draftBillCol = info.getDynamicObjectCollection("draftbill");
                                if (draftBillCol != null && draftBillCol.size() > 0) {
                                    msg = "";
                                } else {
                                    msg = DraftHelper.getRecWarnMesg(systemParamsCdmMap, key, org1.getString("id"));
                                }
                                if (!CasHelper.isEmpty(key) && !CasHelper.isEmpty(msg)) {
                                    addMessage(dataEntity, msg, ErrorLevel.Error);
                                    continue;
                                }
                            }
                        }
                        String orgId = info.getDynamicObject("org").getString("id");
                        // Booking is considered only when the org's cs105 value is "0" or "3".
                        boolean isBillBookJournal = ("0".equals(orgParamMap.get(String.valueOf(orgId))) || "3".equals(orgParamMap.get(String.valueOf(orgId))));
                        // Because of the short-circuit &&, isNeedBook runs (and can write the
                        // passed draft onto the bill) only when isBillBookJournal is true.
                        if (isBillBookJournal && isNeedBook(info, draftBill)) {
                            bizBills.add(info);
                        }
                        String receivingType = info.getDynamicObject("receivingtype").getString("biztype");
                        // 结算中心代收时不允许存在下游内部金融收款单
                        if (receivingType.equals(PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue())) {
                            List<DynamicObject> recTransBillRecords = pkAndFinalMap.get(info.getPkValue());
                            if (!CollectionUtils.isEmpty(recTransBillRecords)) {
                                addMessage(dataEntity, ResManager.loadKDString("下游内部金融收款单已存在，无法确认收款。", "RecBillRecImpl_11", "fi-cas-business", new Object[0]), ErrorLevel.Error);
                                continue;
                            }
                        }
                        // This error does not skip the bill; the payment-bill reference check
                        // below still runs.
                        if (isFromClaimNoticeAndDraftBill(info)) {
                            addMessage(dataEntity, ResManager.loadKDString("收款单内的票据暂未登记入库，不能确认收款。", "RecBillRecImpl_12", "fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
                        }
                        // 收款明细关联付款单时，校验关联的付款单是否仍存在
                        Map<String, Integer> billNumberIndexMap = new HashMap<>(16);
                        DynamicObjectCollection entries = info.getDynamicObjectCollection("entry");;
                        // i is the 1-based row number over all entries, not only the payment-bill
                        // ones; a bill number repeated on several rows keeps only the last row
                        // index, e.g. rows 1 and 3 both citing a missing bill report row 3.
                        int i = 1;
                        for (DynamicObject entry : entries) {
                            // 源单类型
                            String coreBillType = entry.getString("e_corebilltype");
                            // 源单编号
                            String coreBillNo = entry.getString("e_corebillno");
                            if (EmptyUtil.isNoEmpty(coreBillNo) && "cas_paybill".equals(coreBillType)) {
                                billNumberIndexMap.put(coreBillNo, i);
                            }
                            i++;
                        }

                        if (!billNumberIndexMap.isEmpty()) {
                            List<String> billNumbersToQuery = new ArrayList<>( billNumberIndexMap.keySet());
                            // 构建查询条件
                            QFilter qFilter1 = new QFilter("billno", "in", billNumbersToQuery);
                            // One query per bill that has payment-bill references.
                            DynamicObjectCollection query = QueryServiceHelper.query("cas_paybill", "id,billno", new QFilter[]{qFilter1});
                            // 提取查询结果中的有效 billNo 集合
                            Set<String> billnos = query.stream()
                                    .map(s -> s.getString("billno"))
                                    .collect(Collectors.toSet());

                            // 遍历 Map，找出不在数据库中的 key
                            billNumberIndexMap.entrySet().stream()
                                    .filter(s -> !billnos.contains(s.getKey())) // 过滤出缺失的key
                                    .forEach(e -> {
                                        String billNo = e.getKey();
                                        Integer index = e.getValue();
                                        addMessage(dataEntity, String.format(ResManager.loadKDString("收款明细第%1$s行：付款单%2$s已不存在，无法关联该付款单并确认收款。", "RecBillRecImpl_50", "fi-cas-business", new Object[0]), index, billNo), ErrorLevel.Error);
                                    });
                        }
                    }
                }
            }
        }
        // Booking validation runs only when some bill was collected; the adapter fills errorResult
        // keyed by bill id, and every bill in the batch is looked up in it.
        if (bizBills.size() > 0) {
            Map<Long, Exception> errorResult = new HashMap<>();
            RecBillBookJournalbuilder builder = new RecBillBookJournalbuilder();
            // The builder is put into validation mode before it is passed to validateBooks.
            builder.setIsValidata(Boolean.TRUE);
            journalServiceAdapter.validateBooks(builder, bizBills, errorResult);
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject info = dataEntity.getDataEntity();
                Exception recBookExc = errorResult.get(info.getLong("id"));
                if (null != recBookExc)
                    addMessage(dataEntity, recBookExc.getMessage(), ErrorLevel.Error);
            }
        }
    }

    /**
     * Picks the receipt date and hands it to BookDateHelper.payBookDate. A fca_transdownbill
     * source with a payeedate uses that date. Otherwise the org's selectrecdate parameter decides:
     * "bizdate" uses bizdate, "auditdate" uses auditdate, and anything else, including a missing
     * value, uses the current time. Example: selectrecdate "auditdate" gives the bill's audit
     * date.
     */
    private void setBookPayDate(Map<String, Map<String, Object>> systemParamsMap, Map<String, Object> syncBookDate, Map<Long, DynamicObject> initCashes, DynamicObject info, Map<String, Object> orgParamMap) {
        String sourceBillType = info.getString("sourcebilltype");
        Date recDate;
        if ("fca_transdownbill".equals(sourceBillType) && EmptyUtil.isNoEmpty(info.getDate("payeedate"))) {
            recDate = info.getDate("payeedate");
        } else {
            String orgId = info.getDynamicObject("org").getString("id");
            // The org id string is the key that systemParamsMap was loaded with from orgIdSet.
            Map<String, Object> currOrgSysParamMap = systemParamsMap.get(String.valueOf(orgId));
            Object value = currOrgSysParamMap.get("selectrecdate");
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
        BookDateHelper.payBookDate(syncBookDate, initCashes, info, recDate, orgParamMap);
    }

    /**
     * With a passed draft, its number goes into settletnumber and draftbill is replaced by a value
     * holding only that draft, and the method returns false so the bill is not collected for
     * booking; otherwise RecBillHepler decides.
     */
    private boolean isNeedBook(DynamicObject info, DynamicObject draftBill) {
        if (draftBill != null) {
            info.set("settletnumber", draftBill.getString("draftbillno"));
            info.set("draftbill", MultiBaseDataHelper.generateMultiPropValue(info, "draftbill", new DynamicObject[]{draftBill}));
            return false;
        } else {
            return RecBillHepler.isNeedBook(info);
        }
    }

    /**
     * 判断收款单是否来源于认领中心单，且单据内的电子票据尚未全部登记入库，若是返回true
     */
    private boolean isFromClaimNoticeAndDraftBill(DynamicObject recBill) {
        String sourceBillType = recBill.getString("sourcebilltype");
        if ("cas_claimcenterbill".equals(sourceBillType)) {
            long sourceBillId = recBill.getLong("sourcebillid");
            QFilter claimCenterQFilter = new QFilter("id", "=", sourceBillId);
            // The claim-center record is looked up in cas_claimannounce by the bill's
            // sourcebillid.
            DynamicObjectCollection claimCenterBills = QueryServiceHelper.query("cas_claimannounce", "datasource,sourceid", new QFilter[]{claimCenterQFilter});
            if (claimCenterBills.size() > 0) {
                // Only the first returned row's datasource decides whether the electronic-ticket
                // check applies.
                if (!"elerecticket".equals((claimCenterBills.get(0)).getString("datasource"))) {
                    return false;
                } else {
                    // Collects the sourceid of every elerecticket row, parsed as long, to look up
                    // their electronic sign records.
                    Object[] eleRecTicketIds = claimCenterBills.stream().filter((o) -> {
                        return "elerecticket".equals(o.getString("datasource"));
                    }).map((o) -> {
                        return Long.parseLong(o.getString("sourceid"));
                    }).toArray();
                    QFilter eleRecTicketQFilter = new QFilter("id", "in", eleRecTicketIds);
                    DynamicObjectCollection eleRecTicketBills = QueryServiceHelper.query("cdm_electronic_sign_deal", "id,sourceid", new QFilter[]{eleRecTicketQFilter});
                    // Returns true when any found record has a sourceid of 0 or less; if no
                    // records are found, allMatch is true and the result is false.
                    return !eleRecTicketBills.stream().allMatch((o) -> {
                        return o.getLong("sourceid") > 0L;
                    });
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
