/*
 * Generates bank balance reconciliation records (cas_balanceadjust) for the incoming entities
 * inside the operation's transaction. beginOperationTransaction first locks each org, bank account
 * and currency combination. It then has buildBalanceAdjust build one new record per qualifying
 * entity and collect the ids of existing draft records in the covered date range. Those drafts are
 * deleted before the new records are saved, and the saved ids are reported as the operation's
 * successes. The option variables "billstatus" and "finishinit" switch which filters, dates,
 * periods and balances are used. Locks are released by a commit listener once the transaction
 * ends, whether it commits or rolls back.
 */
package kd.fi.cas.opplugin.checkAcct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.opplugin.model.BalanceAdjustResult;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.checkAcct.BalanceadjustValidator;

/**
 * 余额调节表 操作服务插件
 */
public class BalanceAdjustOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(BalanceAdjustOp.class);

    /**
     * Adds BalanceadjustValidator to the validators the base class registers, so entities are
     * checked by it as part of this operation.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 增加余额调节表校验器
        e.addValidator(new BalanceadjustValidator());
    }

    /**
     * The order matters: locking comes first so a concurrent run on the same key fails before any
     * reads, and deleting drafts comes before saving so the new records replace them.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Throws if any key is already held elsewhere; keys this call did acquire are still
        // released by the listener registered inside addLock.
        addLock(dataEntities);
        BalanceAdjustResult balanceAdjustResult = this.buildBalanceAdjust(dataEntities);
        // 获取需要删除的暂存余额调节表
        Set<Long> needDelBalanceIds = balanceAdjustResult.getNeedDelBalanceIds();
        // Drafts are only deleted when at least one was found, so an empty set skips the delete
        // call.
        if (EmptyUtil.isNoEmpty(needDelBalanceIds)) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cas_balanceadjust"), needDelBalanceIds.toArray());
        }
        // 保存生成的余额调节表
        DynamicObject[] needSaveBalances = balanceAdjustResult.getSaveBalanceAdjusts().toArray(new DynamicObject[0]);
        SaveServiceHelper.save(needSaveBalances);
        // The success list is replaced by the pk values of the newly saved records, taken after
        // the save, so it lists generated records rather than the input entities.
        operationResult.setSuccessPkIds(Arrays.stream(needSaveBalances).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
    }

    /**
     * 生成余额调节表
     */
    private BalanceAdjustResult buildBalanceAdjust(DynamicObject[] dataEntities) {
        // 批量获取当日已对账银行对账单（日记账）
        Map<String, Set<String>> statementsMap = BalanceAdjustHelper.batchGetHasCheckedByDate(dataEntities, "cas_bankstatement", "enddate", "accountbank");
        // Both maps are keyed as accountId_currencyId_entityName_yyyy-MM-dd, the same form rebuilt
        // below to look up the ids already checked on the entity's end date.
        Map<String, Set<String>> journalMap = BalanceAdjustHelper.batchGetHasCheckedByDate(dataEntities, "cas_bankjournal", "enddate", "accountbank");
        // 获取出纳启用
        Map<Long, DynamicObject> recEdcMap = getRecEdcMap(dataEntities);
        // 获取初始化信息
        Map<Long, DynamicObject> casInitMap = BalanceAdjustHelper.getCasInitMap(dataEntities);

        // 需要删除的暂存余额调节表ID
        Set<Long> needDelBalanceIds = new HashSet<>(10);
        // 暂存待保存的余额调整表
        List<DynamicObject> saveBalanceAdjusts = new ArrayList<>(dataEntities.length);
        // A single BalanceCountService is reused for every entity in the batch.
        BalanceCountService balanceSerVice = new BalanceCountService();
        for (DynamicObject info : dataEntities) {
            // Entities rejected here are skipped without error, so they produce no record and
            // delete no drafts.
            if (isCreateAdjustBalance(info, recEdcMap)) {
                DynamicObject org = info.getDynamicObject("org");
                DynamicObject accountBank = info.getDynamicObject("accountbank");
                DynamicObject currency = info.getDynamicObject("currency");
                try {
                    Date endDate = info.getDate("enddate");
                    // 初始化信息
                    DynamicObject initObj = casInitMap.get(org.getLong("id"));
                    // The org is expected to have initialization data; a missing entry fails with
                    // a NullPointerException, which the generic catch turns into the traceId
                    // message.
                    DynamicObject startperiod = initObj.getDynamicObject("startperiod");
                    DynamicObject currentperiod = initObj.getDynamicObject("currentperiod");
                    QFilter filter = new QFilter("org", QCP.equals, org.getPkValue());
                    filter.and(new QFilter("bankaccount", QCP.equals, accountBank.getPkValue()));
                    filter.and(new QFilter("currency", QCP.equals, currency.getPkValue()));
                    // The range runs from the start of the start period's begin day to the end of
                    // the end-date day, so drafts dated anywhere on either boundary day are
                    // included.
                    filter.and("bizdate", QCP.large_equals, DateUtils.getDataFormat(startperiod.getDate("begindate"), true)).and(new QFilter("bizdate", QCP.less_equals, DateUtils.getDataFormat(endDate, false)));
                    // Every draft row in the range is collected for deletion. A non-draft record
                    // on the end date aborts the whole operation, and any ids already collected
                    // are discarded with the exception.
                    try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_balanceadjust", "id,billstatus,bizdate", new QFilter[]{filter}, null)) {
                        while (ds.hasNext()) {
                            Row row = ds.next();
                            // 如果是暂存状态，删除
                            if (BillStatusEnum.SAVE.getValue().equals(row.getString("billstatus"))) {
                                needDelBalanceIds.add(row.getLong("id"));
                            }
                            if (DateUtils.isSameDay(row.getDate("bizdate"), endDate) && !BillStatusEnum.SAVE.getValue().equals(row.getString("billstatus"))) {
                                throw new KDBizException(ResManager.loadKDString("当日余额调节表已存在非暂存数据，无法再次生成。", "BalanceadjustValidator_4", "fi-cas-opplugin"));
                            }
                        }
                    }
                    // Both balances are computed as of this date, so an end date in the future
                    // uses today's balances.
                    Date date = DateUtils.getBeforeDate(endDate, new Date());
                    // 根据结束日期和当前日期，比较取小的时间
                    //获取日记账账面余额
                    BigDecimal journalbalamt = balanceSerVice.getJournalBalanceByAccount(accountBank.getLong("id"), currency.getLong("id"), date);
                    //获取银行账面余额
                    BigDecimal statmntbalamt = balanceSerVice.getStatmBalance(org.getLong("id"), accountBank.getLong("id"), currency.getLong("id"), date);
                    //组装对账单和日记账未达账的查询语句
                    QFilter noInitFilter = new QFilter("period", QCP.equals, 0); // 期初数据
                    // Base filter: statement or journal lines of this account and currency that
                    // are valid and not yet checked.
                    QFilter procFilters = new QFilter("accountbank", QCP.equals, accountBank.getPkValue()).and(new QFilter("currency", QCP.equals, currency.getPkValue())).
                            and(new QFilter("ischeck", QCP.equals, "0")).and(new QFilter("isvalid", QCP.equals, "1"));
                    // 未达账查询条件
                    QFilter noReachFilter = procFilters.copy().and(noInitFilter);
                    QFilter journalNoReachFilter = procFilters.copy().and(noInitFilter);
                    // With "billstatus" passed, the record's date stays the entered end date even
                    // when it lies in the future, and the period stays null.
                    date = endDate;
                    DynamicObject period = null;
                    // Without "billstatus", the record's date is recomputed and a period is
                    // chosen. This requires initialization to be finished and the date not to be
                    // before the start period's begin date; either failure throws.
                    if (!this.getOption().getVariables().containsKey("billstatus")) {//未传入单据状态时，按结束日期和当前日期中较早的日期计算
                        date = DateUtils.getBeforeDate(endDate, new Date());
                        if (!initObj.getBoolean("isfinishinit")) {
                            // 如果没有结束初始化
                            String error = String.format(ResManager.loadKDString("组织“%s”未结束出纳/资金结算初始化，不允许生成余额调节表。", "BalanceAdjustOp_1", "fi-cas-opplugin"), org.getString("name"));
                            throw new KDBizException(error);
                        } else {
                            Date currentEndDate = currentperiod.getDate("enddate");
                            Date startDate = startperiod.getDate("begindate");
                            if (date.before(startDate)) {//如果日期在启动日开始之前,是错误的,提示
                                String error = String.format(ResManager.loadKDString("组织“%s”结束日期小于组织启用期间的开始日期。", "BalanceAdjustOp_0", "fi-cas-opplugin"), org.getString("name"));
                                throw new KDBizException(error);
                            } else {
                                // A date later than the current period's end falls back to
                                // currentperiod; otherwise the period containing the date is
                                // looked up.
                                if (date.after(currentEndDate)) {//如果日期在当前期间结束之后,就按当前期间算
                                    period = currentperiod;
                                } else {
                                    period = PeriodHelper.getPeriodByDate(org.getLong("id"), date);
                                }
                            }
                        }
                        //未达账只取截至该日期的数据
                        noReachFilter = procFilters.copy().and(new QFilter("bizDate", QCP.less_equals, date));
                        journalNoReachFilter = procFilters.copy().and(new QFilter("bookdate", QCP.less_equals, date));
                    }
                    // Formatting to yyyy-MM-dd ignores the time of day, so any time on the end
                    // date maps to the same key as the batch maps.
                    String endateStr = DateUtils.formatString(endDate, "yyyy-MM-dd");
                    String bankstatementKey = accountBank.getLong("id") + "_" + currency.getLong("id") + "_" + "cas_bankstatement" + "_" + endateStr;
                    Set<String> stateIds = statementsMap.getOrDefault(bankstatementKey, Collections.emptySet());
                    String journalKey = accountBank.getLong("id") + "_" + currency.getLong("id") + "_" + "cas_bankjournal" + "_" + endateStr;
                    Set<String> journalIds = journalMap.getOrDefault(journalKey, Collections.emptySet());
                    QFilter noReachFilterOther = null;
                    QFilter journalNoReachFilterOther = null;
                    // The stored ids are strings, so they are parsed to Long for the "in" filter;
                    // a non-numeric id would throw and surface through the generic catch.
                    if (stateIds.size() > 0) {
                        List<Long> stateIdsNew = new ArrayList<>(stateIds.size());
                        stateIds.forEach(o -> {
                            stateIdsNew.add(Long.parseLong(o));
                        });
                        noReachFilterOther = new QFilter("id", QCP.in, stateIdsNew);
                    }
                    if (journalIds.size() > 0) {
                        List<Long> journalIdsNew = new ArrayList<>(journalIds.size());
                        journalIds.forEach(o -> {
                            journalIdsNew.add(Long.parseLong(o));
                        });
                        journalNoReachFilterOther = new QFilter("id", QCP.in, journalIdsNew);

                    }
                    // A null period is stored as 0 on the "billstatus" path; otherwise a missing
                    // period is looked up again inside CreateBalanceadJust.
                    DynamicObject balAdjust = CreateBalanceadJust(org, period, accountBank, currency, date);
                    // 余额调节表保存时，也需要处理启用日金额。
                    if (this.getOption().getVariables().containsKey("billstatus")) {
                        //查询出纳启用的开始期间
                        DynamicObject recEdc = recEdcMap.get((Long) org.getPkValue());
                        // When the org's cash-enable period equals the initialization start
                        // period, the journal balance is raised by the start-period amount plus
                        // the "journal" entry of the opening balances. For example, 100 + 20 + 5
                        // gives 125.
                        if (recEdc != null) {
                            DynamicObject recperiod = recEdc.getDynamicObject("recperiod");
                            //启用期间与出纳启用期间相同时，加上期初余额
                            if (startperiod.getLong("id") == recperiod.getLong("id")) {
                                //查询期初余额
                                Map<String, BigDecimal> initBalance = new BalanceCountService().getInitBalance(org.getLong("id"), accountBank.getLong("id"), currency.getLong("id"));
                                BigDecimal amountByPeriod = BalanceAdjustHelper.getAmountByPeriod(startperiod.getLong("id"), accountBank.getLong("id"), org.getLong("id"), currency.getLong("id"));
                                journalbalamt = amountByPeriod.add(journalbalamt).add(initBalance.get("journal"));
                            }
                        }
                        // On this path the bank balance comes from the entity's stmtamt instead of
                        // the computed statement balance.
                        statmntbalamt = info.getBigDecimal("stmtamt");//银行余额取单据上的值
                    }
                    // Unchecked statement lines are adjusted against the journal balance and
                    // journal lines against the statement balance. The calls passing true ignore
                    // the return value, so only changes made to balAdjust itself take effect.
                    balAdjust = BalanceAdjustHelper.adJustAmount(balAdjust, journalbalamt, "cas_bankstatement", new QFilter[]{noReachFilter, new QFilter("isbank", QCP.equals, "1")}, false);
                    if (noReachFilterOther != null) {
                        BalanceAdjustHelper.adJustAmount(balAdjust, journalbalamt, "cas_bankstatement", new QFilter[]{noReachFilterOther, new QFilter("isbank", QCP.equals, "1")}, true);//当日已勾对的银行对账单

                    }
                    balAdjust = BalanceAdjustHelper.adJustAmount(balAdjust, statmntbalamt, "cas_bankjournal", new QFilter[]{journalNoReachFilter}, false);
                    if (journalNoReachFilterOther != null) {
                        BalanceAdjustHelper.adJustAmount(balAdjust, statmntbalamt, "cas_bankjournal", new QFilter[]{journalNoReachFilterOther}, true);
                    }
                    // Records are collected here and only saved by the caller after
                    // batchSetDiffAndBankCg has run over the whole list.
                    saveBalanceAdjusts.add(balAdjust);
                } catch (KDBizException kdEx) {
                    // Business errors are rethrown unchanged so their message reaches the user;
                    // any other failure is logged and replaced by a message carrying the request's
                    // traceId.
                    logger.error("Failed to generate the balance reconciliation table kdEx", kdEx);
                    throw kdEx;
                } catch (Exception ext) {
                    logger.error("Failed to generate the balance reconciliation table", ext);
                    throw new KDBizException(String.format(ResManager.loadKDString("生成余额调节表异常，请联系管理员查看日志“traceId:%s”。", "BalanceAdjustOp_2", "fi-cas-opplugin"), RequestContext.get().getTraceId()));
                }
            }
        }
        // 设置差异
        BalanceAdjustHelper.batchSetDiffAndBankCg(saveBalanceAdjusts);
        // Carries both the records to save and the draft ids to delete back to
        // beginOperationTransaction.
        return new BalanceAdjustResult(saveBalanceAdjusts, needDelBalanceIds);
    }

    /**
     * Builds one key per distinct org_account_currency, so two entities for the same account and
     * currency share one lock. For example, two such entities give one key, not two. The listener
     * is registered before the failure check, so acquired keys are released on commit or rollback,
     * including when this method throws.
     */
    private void addLock(DynamicObject[] dataEntities) {
        // 获取需要加锁处理(组织+银行账户+币别)
        List<String> lockKeys = Arrays.stream(dataEntities).map((aj) -> {
            DynamicObject org = aj.getDynamicObject("org");
            DynamicObject accountBank = aj.getDynamicObject("accountbank");
            DynamicObject currency = aj.getDynamicObject("currency");
            return org.getPkValue() + "_" + accountBank.getPkValue() + "_" + currency.getPkValue();
        }).distinct().collect(Collectors.toList());
        Map<String, Boolean> lockMap = MutexServiceHelper.batchRequest(lockKeys, "cas_balanceadjust", "balance");

        TX.addCommitListener(new CommitListener() {
            public void onEnded(boolean rollbacked) {
                // Only keys whose map value is true are released; keys another operation held are
                // left alone.
                List<String> lockSuccessKeys = lockMap.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
                if (!lockSuccessKeys.isEmpty()) {
                    MutexServiceHelper.batchRelease(lockSuccessKeys, "cas_balanceadjust", "balance");
                }
            }
        });

        // One unavailable key fails the whole batch even if the other keys were acquired.
        if (lockMap.values().stream().anyMatch(v -> !v)) {
            throw new KDBizException(ResManager.loadKDString("单据已被其他操作锁定。", "CommonOpValidator_0", "fi-cas-opplugin"));
        }
    }

    /**
     * 生成余额调节表
     */
    private DynamicObject CreateBalanceadJust(DynamicObject org, DynamicObject period, DynamicObject account, DynamicObject currency, Date date) {
        // Builds an unsaved header record from the given org, account, currency and date;
        // unreconciled lines and amounts are added afterwards by BalanceAdjustHelper.
        DynamicObject balAdjust = BusinessDataServiceHelper.newDynamicObject("cas_balanceadjust");
        balAdjust.set("org", org.getPkValue());
        // Without "billstatus", a missing period is looked up on the date, retried with the start of
        // that day and then the end of that day. If all three lookups fail, the operation is aborted.
        if (period == null && !this.getOption().getVariables().containsKey("billstatus")) {
            DynamicObject periodByDate = PeriodHelper.getPeriodByDate(org.getLong("id"), date);
            if (periodByDate == null) {
                //按日期找不到时，使用当日开始时间查
                Date startDate = DateUtils.getDataFormat(date, true);
                periodByDate = PeriodHelper.getPeriodByDate(org.getLong("id"), startDate);
            }
            if (periodByDate == null) {
                //仍找不到时，使用当日结束时间查
                Date endDate = DateUtils.getDataFormat(date, false);
                periodByDate = PeriodHelper.getPeriodByDate(org.getLong("id"), endDate);
            }
            if (periodByDate == null) {
                throw new KDBizException(ResManager.loadKDString("请先维护结束日期所对应的会计期间。", "BalanceadjustValidator_3", "fi-cas-opplugin"));
            }
            period = periodByDate;
        }
        // Records built on the "billstatus" path carry period 0.
        balAdjust.set("period", period != null ? period.getPkValue() : Integer.valueOf(0));
        balAdjust.set("bankaccount", account.getPkValue());
        balAdjust.set("currency", currency.getPkValue());
        balAdjust.set("bizdate", date);
        Map<String, String> variables = this.getOption().getVariables();
        // 取页面传入的单据状态，未传入时为暂存
        String billStatus = variables.get("billstatus");
        // A missing or empty status makes the record a draft, which a later run in the same range
        // will delete.
        if (billStatus == null || "".equals(billStatus)) {
            billStatus = BillStatusEnum.SAVE.getValue();
        }
        balAdjust.set("billstatus", billStatus);
        String userID = RequestContext.get().getUserId();
        // The user id string is parsed to a Long, so a non-numeric id throws.
        balAdjust.set("creator", Long.valueOf(userID));
        balAdjust.set("createtime", new Date());
        balAdjust.set("bankaccountnumber", account.getString("bankaccountnumber"));
        // When ServiceFactory returns no code-rule service, an implementation is created by class
        // name.
        ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
        if (codeRuleService == null) {
            codeRuleService = (ICodeRuleService) TypesContainer.createInstance("kd.bos.coderule.service.CodeRuleServiceImp");
        }
        // Called after every other field is set, so the record passed to the code rule already
        // carries org, account, date and status.
        String number = codeRuleService.getNumber("cas_balanceadjust", balAdjust, null);
        balAdjust.set("billno", number);
        return balAdjust;
    }

    /**
     * 判断是否要生成余额调整表
     *
     * @param bankVc 余额调节数据
     * @param recEdcMap 出纳启用信息
     * @return 是否生成
     */
    private Boolean isCreateAdjustBalance(DynamicObject bankVc, Map<Long, DynamicObject> recEdcMap) {
        // With "finishinit" present every entity qualifies and none of the checks below apply.
        // Otherwise an entity qualifies only if its org has a cash-enable record, bizdateend is
        // set and not before that record's period begin date, and the account's open date is not
        // after the end date.
        if (this.getOption().getVariables().containsKey("finishinit")) {
            return true;
        } else {
            // 获取启用
            DynamicObject org = bankVc.getDynamicObject("org");
            DynamicObject dynamicObject = recEdcMap.get((Long) org.getPkValue());
            if (EmptyUtil.isEmpty(dynamicObject)) {
                // 组织没有出纳启用记录，不计算余额调整表
                return false;
            }
            Date dateEnd = bankVc.getDate("bizdateend");//单据的日期下限
            DynamicObject startPeriod = dynamicObject.getDynamicObject("recperiod");
            Date startPeriodBegin = startPeriod.getDate("begindate");
            if (dateEnd == null) {
                //如果下限没有，那就不生成
                return false;
            }
            // A bizdateend equal to the period begin date passes, since only a strictly earlier
            // date is rejected.
            if (dateEnd.compareTo(startPeriodBegin) < 0) {
                //如果日期早于启用期间开始日期，那就不生成
                return false;
            }
            DynamicObject accountBank = bankVc.getDynamicObject("accountbank");
            Date acctOpDate = accountBank.getDate("opendate");
            Date endDate = bankVc.getDate("enddate");

            // 当开户日期晚于查询结束日期，则不计算该条数据
            boolean checked = acctOpDate.getTime() > endDate.getTime();
            if (checked) {
                return false;
            }
            return true;
        }
    }

    /**
     * 传入需要处理的余额调节数据，批量获取启用信息
     *
     * @param balanceAdjusts 需要处理的余额调节
     * @return 启用信息 key 组织ID value 启用单据
     */
    private Map<Long, DynamicObject> getRecEdcMap(DynamicObject[] balanceAdjusts) {
        // Empty org pks are dropped before the query, and the resulting set removes duplicates
        // across entities.
        Set<Object> orgIds = Arrays.stream(balanceAdjusts).map((ba) -> {
            return ba.getDynamicObject("org").getPkValue();
        }).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
        QFilter filterRecEdc = new QFilter("org", QCP.in, orgIds);
        // Loads the cash-enable records for all orgs at once, so buildBalanceAdjust and
        // isCreateAdjustBalance can look them up by org id without further queries.
        DynamicObject[] casRecEdcs = BusinessDataServiceHelper.load("cas_rec_edc", "id,recperiod,currentperiod,org.id", filterRecEdc.toArray());
        // Keyed by org.id; if an org has several records, the first one loaded is kept.
        return Arrays.stream(casRecEdcs).collect(Collectors.toMap((r) -> {
            return r.getLong("org.id");
        }, (r) -> {
            return r;
        }, (r1, r2) -> {
            return r1;
        }));
    }

}
