/*
 * Runs automatic bank reconciliation for the selected records. Each record's org, currency, bank
 * account and date window go to BankAutoMatchCheckHelper.autoMatchCal, which returns candidate
 * pairs of bank statement ids and bank journal ids for each rule. Those ids are locked through
 * MutexServiceHelper, and a pair is dropped if it has a failed lock or an already checked line.
 * Each remaining pair is reloaded, checked for balanced amounts and against the latest non-draft
 * balance adjustment, and built into a cas_checkedresult record. Accepted lines are flagged as
 * checked and the results saved, while the acquired locks stay in two instance sets until the
 * return or rollback hook frees them.
 */
package kd.fi.cas.opplugin.checkAcct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.BankAutoMatchCheckHelper;
import kd.fi.cas.business.helper.CheckResult;
import kd.fi.cas.compare.result.CompareResult;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.monitor.CasMetricsHelper;
import kd.fi.cas.helper.monitor.CasMonitorMetrics;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.fi.cas.validator.checkAcct.BankCheckValidator;

/**
 * 自动勾兑
 *
 */
public class BankAutoMatchCheckOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(BankAutoMatchCheckOp.class);

    /**
     * 自动匹配规则字段
     */
    private static final String[] staticMatchField = new String[]{"id", "entryentity.e_rulesname", "entryentity.e_datafilterdesc_real_TAG"};

    /**
     * 本次操作加锁成功的银行对账单 key：id
     */
    private final Set<String> LOCK_SRC_STATEMENT_IDS = new HashSet<>(10);
    /**
     * 本次操作加锁成功的银行日记账 key：id
     */
    private final Set<String> LOCK_TAR_JOURNAL_IDS = new HashSet<>(10);

    /**
     * Runs the matching after the base handling and inside the operation transaction, so the flag
     * updates and the result save both happen within it.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        autoMatch(e);
    }

    /**
     * Builds one parameter map per selected record, runs the matcher, then filters and persists
     * the pairs and fills operationResult. billCount counts every pair that passed the lock and
     * checked-line filters, including pairs later rejected by insertMatchResult. successPkIds
     * holds only the pks of results that were built.
     */
    @Deprecated
    private void autoMatch(BeginOperationTransactionArgs e){
        final DynamicObject[] dataEntities = e.getDataEntities();
        List<Map<String, Object>> dataMap = new ArrayList<>(dataEntities.length);
        Date bizDate = null, bizDateend = null;
        for(int i = 0; i < dataEntities.length; i++) {
            Map<String, Object> map = new HashMap<>();
            DynamicObject data =  dataEntities[i];
            // id falls back to 0 when the property is absent or empty, so every selected record
            // still yields a map.
            long id =  data.containsProperty("id") && EmptyUtil.isNoEmpty(data.getLong("id")) ? data.getLong("id") : 0L;
            long orgId =  data.getLong("org.id");
            long currencyId =  data.getLong("currency.id");
            long accountbankId =  data.getLong("accountbank.id");
            Boolean isUnreach = Boolean.FALSE;
            // Dates come from the bizdate/bizdateend option pair first, else from
            // checkBeginDate/checkEndDate. Only the first pair also reads the record's unreachdata
            // flag; otherwise it stays false. The dates are held outside the loop and the options
            // are shared, so every record gets the same window.
            if ((getOption().containsVariable("bizdate")) && (getOption().containsVariable("bizdateend"))) {
                bizDate = DateUtils.stringToDate(getOption().getVariableValue("bizdate"), "yyyy-MM-dd HH:mm:ss");
                bizDateend = DateUtils.stringToDate(getOption().getVariableValue("bizdateend"), "yyyy-MM-dd HH:mm:ss");
                isUnreach = data.getBoolean("unreachdata");
            } else if (getOption().containsVariable("checkBeginDate") && getOption().getVariableValue("checkBeginDate") != null &&
                    getOption().containsVariable("checkEndDate") && getOption().getVariableValue("checkEndDate") != null) {
                bizDate = DateUtils.stringToDate(getOption().getVariableValue("checkBeginDate"), "yyyy-MM-dd HH:mm:ss");
                bizDateend = DateUtils.stringToDate(getOption().getVariableValue("checkEndDate"), "yyyy-MM-dd HH:mm:ss");
            }
            map.put("id", id);
            map.put("org", orgId);
            map.put("currency", currencyId);
            map.put("accountbank", accountbankId);
            map.put("bizdate", bizDate);
            map.put("bizdateend", bizDateend);
            map.put("unreachdata", isUnreach);

            // Runs after the map is filled, so a check_date option overwrites the window and
            // unreachdata chosen above.
            resetMapForSchedule(map);

            dataMap.add(map);
        }

        long calStart = System.currentTimeMillis();
        // Each CheckResult returned here carries a rule id, the window it used and a list of
        // CompareResult pairs, with statement ids on the source side and journal ids on the target
        // side. The elapsed time and result count are reported to the metrics collector.
        List<CheckResult> results = BankAutoMatchCheckHelper.autoMatchCal(dataMap);
        CasMetricsHelper.collect(CasMonitorMetrics.builder()
                .formId("cas_checkresult")
                .operation("autoMatch_cal").number("autoMatch_cal")
                .bizDate(new Date())
                .costTime(System.currentTimeMillis() - calStart)
                .dataCount(results != null ? results.size() : 0L)
                .build());

        List<DynamicObject> resultList = new ArrayList<>();
        List<Object> successPkIds = new ArrayList<>();
        List<OperateErrorInfo> operateErrors = new ArrayList<>();
        int billCount = 0;
        if(results != null && results.size() > 0) {
            //同一批次匹配避免串单，使用此批次内都匹配成功的银行对账单，银行日记账
            Set<Object> srcAllIds = new HashSet<>(), tagAllIds = new HashSet<>();
            //对本批次涉及的单据加锁
            Set<String> srcLockIds = getLockIds(results, true);
            // Gathers the distinct ids on each side as strings, so an id that appears in several
            // pairs is locked only once.
            Set<String> tarLockIds = getLockIds(results, false);
            // Statements and journals are locked in batch under separate keys. The returned map
            // holds true for a lock that was acquired and false for one that was not.
            Map<String, Boolean> srcLockMap = MutexServiceHelper.batchRequest(new ArrayList<>(srcLockIds), "cas_checkresult", "check_lock_statement_key");
            Map<String, Boolean> tarLockMap = MutexServiceHelper.batchRequest(new ArrayList<>(tarLockIds), "cas_checkresult", "check_lock_journal_key");
            // Only ids mapped to true count as locked. An id mapped to null lands in neither the
            // success set nor the failed set, so it neither blocks a pair nor is queried for its
            // checked state.
            Set<String> srcLockSuccessIds = srcLockMap.entrySet().stream().filter(s -> s.getValue() != null && s.getValue()).map(Map.Entry::getKey).collect(Collectors.toSet());
            Set<String> tarLockSuccessIds = tarLockMap.entrySet().stream().filter(t -> t.getValue() != null && t.getValue()).map(Map.Entry::getKey).collect(Collectors.toSet());
            //记录本次操作被锁定的id：在 onReturnOperation / rollbackOperation 中释放锁
            LOCK_SRC_STATEMENT_IDS.addAll(srcLockSuccessIds);
            // Recorded before any query that can throw, so every acquired lock is already in these
            // sets when a release hook runs.
            LOCK_TAR_JOURNAL_IDS.addAll(tarLockSuccessIds);
            //加锁成功后获取已勾兑的银行对账单、银行日记账
            Set<String> hadCheckStatementIds = getHadCheckIds(srcLockSuccessIds, "cas_bankstatement");
            // Read only after locking, so the checked flags are taken while this operation holds
            // the ids. Only ids this operation locked are looked up.
            Set<String> hadCheckJournalIds = getHadCheckIds(tarLockSuccessIds, "cas_bankjournal");
            //加锁失败的id
            Set<String> srcLockFailedIds = srcLockMap.entrySet().stream().filter(s -> s.getValue() != null && !s.getValue()).map(Map.Entry::getKey).collect(Collectors.toSet());
            Set<String> tarLockFailedIds = tarLockMap.entrySet().stream().filter(t -> t.getValue() != null && !t.getValue()).map(Map.Entry::getKey).collect(Collectors.toSet());
            // One batch number is shared by every result record built in this run.
            String batchNo = DBServiceHelper.genStringId();

            for (CheckResult result : results) {
                List<CompareResult> rs = result.getCompareResults();
                Object ruleId = result.getRuleId();
                // A rule that produced no pairs is skipped.
                if(EmptyUtil.isEmpty(rs)) {
                    continue;
                }
                for(CompareResult cs : rs) {
                    //本条匹配串单判断
                    //判断id是否加锁失败
                    if(haveLockFailedId(srcLockFailedIds, cs.getSrcIdSet())) {
                        logger.info("auto check lock srcIds failed {}", cs);
                        continue;
                    }
                    if(haveLockFailedId(tarLockFailedIds,cs.getTarIdSet())) {
                        logger.info("auto check lock tarIds failed {}", cs);
                        continue;
                    }
                    //判断此对勾兑结果中存在已勾兑的流水
                    Set<String> srcIdTexts = cs.getSrcIdSet().stream().map(Objects::toString).collect(Collectors.toSet());
                    Set<String> tarIdTexts = cs.getTarIdSet().stream().map(Objects::toString).collect(Collectors.toSet());
                    if(CollectionUtils.containsAny(hadCheckStatementIds,srcIdTexts) ||
                            CollectionUtils.containsAny(hadCheckJournalIds,tarIdTexts)) {
                        // Reached when any statement or journal id of the pair, compared as a
                        // string, is already flagged ischeck or was used by an earlier pair in
                        // this run. The whole pair is then dropped.
                        logger.info("auto check hadcheck {}", cs);
                        continue;
                    }

                    // Counted before insertMatchResult runs, so a pair rejected there still adds
                    // to the bill count.
                    billCount = billCount + 1;
                    Set<Object> srcIds = new HashSet<>();
                    Set<Object> tagIds = new HashSet<>();
                    srcIds.addAll(cs.getSrcIdSet());
                    tagIds.addAll(cs.getTarIdSet());

                    Object entryRuleId = cs.getRuleId();

                    // Each pair gets its own long pk from the cas_checkedresult alias. It is
                    // generated before the record is built so it can serve as the record id and be
                    // reported in successPkIds.
                    Object pk = DB.genLongId(EntityMetadataCache.getDataEntityType("cas_checkedresult").getAlias());

                    MatchResult matchResult = insertMatchResult(srcIds, tagIds, ruleId, entryRuleId, pk, result, batchNo);

                    // An empty error message means a record was built, and only then are the
                    // pair's ids added to the sets that get flagged as checked. A rejected pair
                    // leaves its lines untouched, and its error is reported against the
                    // CheckResult id rather than the pair.
                    if(StringUtils.isEmpty(matchResult.getErrorMessage())) {
                        resultList.add(matchResult.getCheckRes());
                        successPkIds.add(matchResult.getCheckRes().getPkValue());
                        srcAllIds.addAll(cs.getSrcIdSet());
                        tagAllIds.addAll(cs.getTarIdSet());
                        hadCheckStatementIds.addAll(srcIdTexts);
                        hadCheckJournalIds.addAll(tarIdTexts);
                    } else {
                        operateErrors.add(convertErrors(result.getId(), matchResult));
                    }
                }
            }
            // Nothing is written when no pair succeeded. The ischeck flags are updated by direct
            // SQL before the result records are saved.
            if(!resultList.isEmpty()) {
                long saveStart = System.currentTimeMillis();
                updateIsCheck(srcAllIds, tagAllIds);
                SaveServiceHelper.save(resultList.toArray(new DynamicObject[0]));
                CasMetricsHelper.collect(CasMonitorMetrics.builder()
                        .formId("cas_checkresult")
                        .operation("autoMatch_save")
                        .bizDate(new Date())
                        .costTime(System.currentTimeMillis() - saveStart)
                        .dataCount(resultList.size())
                        .build());
            }
        }

        // Any rejected pair marks the whole operation unsuccessful and attaches its messages with
        // display turned off. successPkIds and billCount are set in both cases, so built results
        // are still reported.
        if(!CollectionUtils.isEmpty(operateErrors)){
            operationResult.setSuccess(false);
            operationResult.setAllErrorInfo(operateErrors);
            operationResult.setShowMessage(false);
        }else {
            operationResult.setSuccess(true);
        }
        operationResult.setSuccessPkIds(successPkIds);
        operationResult.setBillCount(billCount);
    }

    /**
     * Returns, as strings, the subset of the given ids whose record in the given entity has
     * ischeck equal to 1. Each id is converted with Long.valueOf, so all of them must be numeric
     * strings.
     */
    private Set<String> getHadCheckIds(Set<String> lockSuccessIds, String entityNumber) {
        //查询已勾兑的银行对账单,银行日记账
        Set<Long> statementIds = lockSuccessIds.stream().map(Long::valueOf).collect(Collectors.toSet());
        QFilter filter = new QFilter("id", "in", statementIds).and("ischeck", "=", "1");
        DynamicObjectCollection hadCheckBills = QueryServiceHelper.query(entityNumber, "id", filter.toArray());
        return hadCheckBills.stream().map(s -> s.getString("id")).collect(Collectors.toSet());
    }

    /**
     * 后台定时任务自动勾兑时的开始结束时间范围
     * check_date 0：本期,1：之前所有期间
     */
    private void resetMapForSchedule(Map<String, Object> map) {
        // Without a check_date option the map is left as it is. Value 0 sets the start to the
        // first day of the month at offset 0 from now and clears the end. Value 1 clears the
        // start, sets the end to the last day of the month at offset -1 and turns unreachdata on.
        // Any other value clears both dates.
        if (getOption().containsVariable("check_date")) {
            final String checkDate = getOption().getVariableValue("check_date");
            if ("0".equals(checkDate)) {
                map.put("bizdate", DateUtils.getDataFormat(DateUtils.getFirstDateOfAnyMonth(new Date(), 0), true));
                map.put("bizdateend", null);
                map.put("unreachdata", Boolean.FALSE);
            } else if ("1".equals(checkDate)) {
                map.put("bizdate", null);
                map.put("bizdateend", DateUtils.getDataFormat(DateUtils.getLastDateOfAnyMonth(new Date(), -1), false));
                map.put("unreachdata", Boolean.TRUE);
            } else {
                map.put("bizdate", null);
                map.put("bizdateend", null);
                map.put("unreachdata", Boolean.FALSE);
            }

        }
    }

    /**
     * 将匹配结果转为操作结果
     */
    private OperateErrorInfo convertErrors(Object pk, MatchResult matchResult) {
        // The error is recorded at Error level against the given pk, which the caller passes as
        // the CheckResult id.
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setMessage(matchResult.getErrorMessage());
        operateErrorInfo.setPkValue(pk);
        return operateErrorInfo;
    }

    /**
     * Sets fischeck to 1 for the given ids on the statement table and the journal table. The id
     * sets are rendered into each in clause by StringUtils.setToString, and each update is routed
     * through its own entity's DB route key.
     */
    private void updateIsCheck(Set<Object> srcAllIds, Set<Object> tagAllIds) {
        RequestContext.get().getUserId();
        String stateSql = "update t_cas_bankstatement set fischeck=1 where fid in " + StringUtils.setToString(srcAllIds);
        DB.execute(new DBRoute(MetadataServiceHelper.getDataEntityType("cas_bankstatement").getDBRouteKey()), stateSql, new Object[0]);

        String journalSql = "update t_cas_bankjournal set fischeck=1 where fid in " + StringUtils.setToString(tagAllIds);
        DB.execute(new DBRoute(MetadataServiceHelper.getDataEntityType("cas_bankjournal").getDBRouteKey()), journalSql, new Object[0]);
    }

    /**
     * Statement and journal amounts are summed into the same two totals, so a pair balances when
     * total debits equal total credits across both sides. A statement debit of 100 and a journal
     * credit of 100 give 100 against 100 and pass. Debit 100 on both sides gives 200 against 0 and
     * fails. compareTo ignores scale, so 100.00 equals 100.
     */
    private boolean checkAmount(DynamicObjectCollection statms, DynamicObjectCollection journals) {
        BigDecimal debitAmount = BigDecimal.ZERO, creditAmount = BigDecimal.ZERO;
        for(DynamicObject statm : statms) {
            debitAmount = debitAmount.add(statm.getBigDecimal("debitamount"));
            creditAmount = creditAmount.add(statm.getBigDecimal("creditamount"));
        }
        for(DynamicObject journal : journals) {
            debitAmount = debitAmount.add(journal.getBigDecimal("debitamount"));
            creditAmount = creditAmount.add(journal.getBigDecimal("creditamount"));
        }
        return debitAmount.compareTo(creditAmount) == 0;
    }

    /**
     * Reloads the pair's lines and returns a MatchResult holding either an error message or a new,
     * unsaved cas_checkedresult record. ruleId selects the reconciliation rule and entryRuleId its
     * entry row. The window values from the CheckResult only feed the error messages.
     */
    private MatchResult insertMatchResult(Set<Object> srcIds, Set<Object> tagIds, Object ruleId, Object entryRuleId, Object pk, CheckResult r, String batchNo) {
        Date bizData = r.getBizData();
        Date bizDataEnd = r.getBizDataEnd();
        boolean unReachData = r.getUnReachData();
        List<Long> srcIdsList = new ArrayList<>(10);
        String next;
        // Ids arrive as objects but are cast to String and parsed as long, so each element must be
        // a numeric string or the cast or the parse throws.
        for(Iterator<Object> it = srcIds.iterator(); it.hasNext();) {
            next = (String) it.next();
            srcIdsList.add(Long.valueOf(next));
        }
        List<Long> tagIdsList = new ArrayList<>(10);
        for(Iterator<Object> it = tagIds.iterator(); it.hasNext();) {
            next = (String) it.next();
            tagIdsList.add(Long.valueOf(next));
        }

        QFilter[] srcFilter = new QFilter[]{new QFilter("id", "in", srcIdsList)};
        QFilter[] tagFilter = new QFilter[]{new QFilter("id", "in", tagIdsList)};
        DynamicObjectCollection statms =  QueryServiceHelper.query("cas_bankstatement", getfields("cas_bankstatement"), srcFilter);
        DynamicObjectCollection journals =  QueryServiceHelper.query("cas_bankjournal", getfields("cas_bankjournal"), tagFilter);
        MatchResult result = new MatchResult();
        // Both queries must return at least one line. If either is empty, the pair falls through
        // to the generic no-result message at the end.
        if(EmptyUtil.isNoEmpty(statms) && EmptyUtil.isNoEmpty(journals)) {
            if(!checkAmount(statms, journals)) {
                String errorMessage = "";
                // The message names the window only when both ends are set; otherwise a
                // window-free text is used.
                if(EmptyUtil.isNoEmpty(bizData) && EmptyUtil.isNoEmpty(bizDataEnd)) {
                    errorMessage = String.format(ResManager.loadKDString("无自动对账结果。%1$s - %2$s 期间内无符合自动对账规则的数据。",
                            "BankAutoMatchCheckOp_3", "fi-cas-opplugin", new Object[0]),
                            DateUtils.formatString(bizData, "yyyy-MM-dd"), DateUtils.formatString(bizDataEnd, "yyyy-MM-dd"));
                } else {
                    errorMessage = String.format(ResManager.loadKDString("无自动对账结果，对账日期范围内无符合自动对账规则的数据。",
                            "BankAutoMatchCheckOp_5", "fi-cas-opplugin", new Object[0]));
                }
                result.setErrorMessage(errorMessage);
                return result;
            }
            // Account, currency and org for the result record and for the balance-adjustment
            // lookup are read from the first statement line only.
            DynamicObject statm = statms.get(0);
            DynamicObject balance = getLastBalanceAdjust(statm);
            // When no non-draft balance adjustment exists, the date check is skipped.
            if(balance != null) {
                Date bizDate = balance.getDate("bizdate");
                Date stateDate = null, journalDate = null, tempDateState, tempDateJournal;
                for(DynamicObject stateColl : statms) {
                    tempDateState = stateColl.getDate("bizdate");
                    // Keeps the latest statement bizdate, and the loop below keeps the latest
                    // journal bookdate. For statement lines dated on days 3 and 7, day 7 is kept.
                    stateDate = stateDate == null ? tempDateState:( stateDate.before(tempDateState) ? tempDateState : stateDate);
                }
                for(DynamicObject journalColl : journals) {
                    tempDateJournal = journalColl.getDate("bookdate");
                    journalDate = journalDate == null ? tempDateJournal:( journalDate.before(tempDateJournal) ? tempDateJournal : journalDate);
                }
                // The date rule applies only when the boolean parameter cs095, read for the
                // statement's org, is false. The pair is then rejected when its latest statement
                // date and latest journal date both fall on or before the adjustment's bizdate. If
                // either side has a later date, the pair goes ahead.
                boolean isBoolean = SystemParameterHelper.getParameterBoolean(DynamicObjectHelper.getPk(statm, "org"), "cs095");
                if((!isBoolean && stateDate != null && journalDate != null && stateDate.compareTo(bizDate) <= 0 && journalDate.compareTo(bizDate) <= 0)) {
                    String message = "";
                    // The period text is added only when unreachdata is off and both window ends
                    // are set; otherwise the %s placeholder is filled with an empty string.
                    if(!unReachData && EmptyUtil.isNoEmpty(bizData) && EmptyUtil.isNoEmpty(bizDataEnd)) {
                        message = String.format(ResManager.loadKDString("%1$s - %2$s 期间内",
                                "BankAutoMatchCheckOp_2", "fi-cas-opplugin", new Object[0]),
                                DateUtils.formatString(bizData, "yyyy-MM-dd"), DateUtils.formatString(bizDataEnd, "yyyy-MM-dd"));
                    }
                    //无自动对账结果。%s存在非暂存状态的余额调节表，无法勾对。
                    result.setErrorMessage(String.format(ResManager.loadKDString("无自动对账结果。%s存在非暂存状态的余额调节表，无法勾对。",
                            "BankAutoMatchCheckOp_4", "fi-cas-opplugin", new Object[0]), message));
                    return result;
                }
            }

            //查询真正匹配上的规则字段
            QFilter listFilter = new QFilter("id", "=", ruleId);
            // Filters on both the rule header id and the specific entry row, which restricts the
            // returned rows to the entry that produced this pair.
            QFilter entryFilter = new QFilter("entryentity.id", "=", entryRuleId);
            DynamicObjectCollection matchs = QueryServiceHelper.query("cas_reconciliationrule", String.join(",",staticMatchField), new QFilter[]{listFilter,entryFilter});

            // The record is only built here. The caller saves it with the others after the ischeck
            // flags are updated.
            DynamicObject checkResult = BusinessDataServiceHelper.newDynamicObject("cas_checkedresult");
            checkResult.set("checktype", "byauto");
            checkResult.set("id", pk);
            checkResult.set("checkdate", new Date());
            checkResult.set("accountbank", statm.get("accountbank"));
            checkResult.set("currency", statm.get("currency"));
            checkResult.set("company", statm.get("org"));
            checkResult.set("creator", CasHelper.getCurrentUser());
            checkResult.set("modifier", CasHelper.getCurrentUser());
            checkResult.set("createtime", new Date());
            checkResult.set("batchno", batchNo);

            // Rule fields and entry rows are filled last. setEntryValue also writes each side's
            // total amount and direction onto the header.
            setRuleToMatchResult(checkResult, matchs);
            addEntryResult(checkResult, statms, journals);
            result.setCheckRes(checkResult);
            return result;
        }
        // Reached when the statement or journal query returned no rows.
        result.setErrorMessage(String.format(ResManager.loadKDString("无自动对账结果。%1$s - %2$s 期间内无符合自动对账规则的数据。",
                "BankAutoMatchCheckOp_3", "fi-cas-opplugin", new Object[0]),
                DateUtils.formatString(bizData, "yyyy-MM-dd"), DateUtils.formatString(bizDataEnd, "yyyy-MM-dd")));
        return result;
    }

    /**
     * 获取最近一期非暂存状态的余额调节表
     */
    public static DynamicObject getLastBalanceAdjust(DynamicObject statm) {
        // Matches the statement's org, account and currency, and excludes bills in the SAVE status
        // and rows with period 0. It sorts by bizdate descending with a limit of 1, so the row
        // returned is the most recent; null is returned when nothing matches.
        QFilter filter = new QFilter("org", "=", statm.get("org")).and(new QFilter("bankaccount", "=", statm.get("accountbank"))).and(new QFilter("currency", "=", statm.get("currency")))
                .and("billstatus", "!=", BillStatusEnum.SAVE.getValue()).and("period", "!=", 0L);
        DynamicObjectCollection balances = QueryServiceHelper.query("cas_balanceadjust", "id,billstatus,bizdate", new QFilter[]{filter}, "bizdate desc", 1);
        if(balances != null && balances.size() > 0) {
            return balances.get(0);
        }
        return null;
    }

    private void setRuleToMatchResult(DynamicObject checkResult, DynamicObjectCollection matchs) {
        // With no rule rows, the match rule fields are left unset.
        if(matchs == null || matchs.size() == 0) {
            return;
        }
        StringBuilder ruleTag = new StringBuilder(128);
        // The tag of every returned row is appended with no separator, while the id and name come
        // from the first row only.
        matchs.forEach(m -> ruleTag.append(m.get("entryentity.e_datafilterdesc_real_TAG")));

        checkResult.set("matchruleid", matchs.get(0).get("id"));
        checkResult.set("matchrulename", matchs.get(0).get("entryentity.e_rulesname"));
        checkResult.set("matchrule_tag", ruleTag);
    }

    private void addEntryResult(DynamicObject checkResult, DynamicObjectCollection statms, DynamicObjectCollection journals) {
        // Statements are written before journals, so statement rows come first in the entry.
        setEntryValue(statms, checkResult, "cas_bankstatement");
        setEntryValue(journals, checkResult, "cas_bankjournal");
    }

    /**
     * 将单据行写入勾兑结果分录，并汇总金额与方向
     */
    private void setEntryValue(DynamicObjectCollection colls, DynamicObject checkResult, String bizObject) {
        // amount accumulates per side, and direction is overwritten on every row, so it reflects
        // the last row processed.
        BigDecimal amount = BigDecimal.ZERO;
        String direction = null;
        DynamicObjectCollection entry = checkResult.getDynamicObjectCollection("entry");
        for(DynamicObject coll: colls) {
            DynamicObject row = entry.addNew();
            row.set("org", coll.get("org"));
            // Statement lines supply bizdate and journal lines bookdate, the latter being added
            // only by the journal field list in getfields.
            row.set("bizdate", coll.getDate("cas_bankstatement".equals(bizObject)? "bizdate": "bookdate"));
            row.set("debitamount", coll.getBigDecimal("debitamount"));
            row.set("creditamount", coll.getBigDecimal("creditamount"));
            row.set("bizobject", bizObject);
            row.set("bizobjectid", coll.get("id"));
            row.set("oppunit", coll.getString("oppunit"));
            row.set("description", coll.getString("description"));
            row.set("settlementnumber", coll.getString("settlementnumber"));
            row.set("settlementtype", coll.get("settlementtype"));
            row.set("ischeck", "1");
            row.set("vouchernumber", "cas_bankstatement".equals(bizObject) ? coll.getString("vouchernumber") : "");

            // Each line contributes its debit amount when that is non-zero, otherwise its credit
            // amount. Debit 50 followed by credit 30 gives 80 with direction credit. An empty
            // collection leaves the total at zero and the direction null.
            amount = amount.add(coll.getBigDecimal("debitamount").signum() != 0 ? coll.getBigDecimal("debitamount") :
                    coll.getBigDecimal("creditamount"));
            direction = coll.getBigDecimal("debitamount").signum() != 0 ? "debit" : "credit";

            if("cas_bankjournal".equals(bizObject)){
                //日记账字段
                row.set("pddate", coll.get("pddate"));
                row.set("avddate", coll.get("avddate"));
                row.set("sysdate", coll.get("createtime"));
                row.set("oppacctnumber", coll.get("oppacctnumber"));
                row.set("sourcebillnumber", coll.get("sourcebillnumber"));
                //日记账的来源类型
                row.set("source","0"+coll.get("source"));
                row.set("cashier",coll.get("cashier"));
                //获取字段的文本值
                row.set("bankcheckflag_tag", coll.getString("bankcheckflag_tag"));
                row.set("bankcheckflag", coll.getString("bankcheckflag"));
                //扩展字段赋值
                Set<String> props = EntityPropertyHelper.setPropsByEntityExt(row);
                if (props.size()>0){
                    props.forEach(p -> row.set(p,coll.get(p)));
                }
            } else {
                //对账单字段
                row.set("bankcheckflag", coll.getString("bankcheckflag"));
                // The statement's oppaccountnumber is stored in the entry's oppacctnumber field.
                row.set("oppacctnumber", coll.get("oppaccountnumber"));
                row.set("balanceamt", coll.get("balanceamt"));
                row.set("tradenumber", coll.get("tradenumber"));
                row.set("bankvouvherno", coll.get("bankvouvherno"));
                row.set("source", coll.get("source"));
            }
        }
        // Totals go to stateamount/statedirection for statements and to
        // journalamount/journaldirection for any other object.
        if("cas_bankstatement".equals(bizObject)) {
            checkResult.set("stateamount", amount);
            checkResult.set("statedirection", direction);
        } else {
            checkResult.set("journalamount", amount);
            checkResult.set("journaldirection", direction);
        }
    }

    /**
     * 获取银行对账单、银行日记账的查询字段
     */
    private String getfields(String entityName) {
        // Both entities share this base list, and journals and statements each append their own
        // fields. Any other entity name gets only the base list.
        String fields = "id,org,accountbank,currency,bizdate,debitamount,creditamount,oppunit,description,settlementnumber," +
                "settlementtype,ischeck,source";
        if("cas_bankjournal".equals(entityName)) {
            //扩展字段取值
            EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType("cas_checkedresult").findProperty("entry");
            // A blank cas_checkedresult entry row is created only to learn which extension
            // properties apply. As a result, the journal query loads exactly the fields
            // setEntryValue later copies.
            final DynamicObject entryObject = new DynamicObject(prop.getDynamicCollectionItemPropertyType());
            Set<String> props = EntityPropertyHelper.setPropsByEntityExt(entryObject);
            if (props.size()>0){
                fields += ("," + String.join(",",props));
            }

            return fields + ",avddate,pddate,feepayer,createtime,oppacctnumber,sourcebillnumber,cashier,bookdate," +
                    "bankcheckflag,bankcheckflag_tag";
        }
        if("cas_bankstatement".equals(entityName)) {
            return fields + ",ratesdate,bankvouvherno,tradenumber,oppaccountnumber,balanceamt," +
                    "vouchernumber,bankcheckflag";
        }
        return fields;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Ensures these fields are loaded on the selected records, since autoMatch reads the org,
        // currency and accountbank ids from them.
        e.getFieldKeys().add("accountbank");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("bizdate");
        e.getFieldKeys().add("bizdateend");
        e.getFieldKeys().add("org");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BankCheckValidator());
    }

    /**
     * 操作返回处理，用于释放锁
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // Runs on return whether the operation succeeded or failed.
        releaseLock();
    }

    /**
     * 操作回滚时释放已加锁成功的单据
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        releaseLock();
    }

    /**
     * 释放银行对账单、银行日记账已锁定的锁
     */
    private void releaseLock(){
        // Each set is released under the same key it was locked with and then cleared, so a second
        // call from the other hook finds nothing to release.
        if(!LOCK_SRC_STATEMENT_IDS.isEmpty()){
            MutexServiceHelper.batchRelease(new ArrayList<>(LOCK_SRC_STATEMENT_IDS), "cas_checkresult", "check_lock_statement_key");
            LOCK_SRC_STATEMENT_IDS.clear();
        }
        if(!LOCK_TAR_JOURNAL_IDS.isEmpty()){
            MutexServiceHelper.batchRelease(new ArrayList<>(LOCK_TAR_JOURNAL_IDS), "cas_checkresult", "check_lock_journal_key");
            LOCK_TAR_JOURNAL_IDS.clear();
        }
    }

    /**
     * 判断单据对应的id中是否加锁失败过
     *
     * @param lockFailedIds 加锁失败的id
     * @param ids           要判断的单据id
     * @return true - 有ids中的id加锁失败过
     */
    private boolean haveLockFailedId(Set<String> lockFailedIds, Set<Object> ids) {
        // Returns false when either set is empty, so a side with no ids never blocks a pair. Ids
        // are compared by their string form because the lock ids are strings.
        if (EmptyUtil.isEmpty(lockFailedIds) || EmptyUtil.isEmpty(ids)) {
            return false;
        }
        Set<String> idStrSet = ids.stream().map(Objects::toString).collect(Collectors.toSet());
        for (String lockFailedId : lockFailedIds) {
            if (idStrSet.contains(lockFailedId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 封装加锁对象
     *
     * @param isSrc   true - 银行对账单 , false - 银行日记账
     */
    private Set<String> getLockIds(List<CheckResult> results, boolean isSrc) {
        // Collects the ids of the requested side from every pair of every result, as strings.
        // Pairs with no ids on that side add nothing.
        Set<String> idStrSet = new HashSet<>(10);
        for (CheckResult result : results) {
            List<CompareResult> rs = result.getCompareResults();
            if (EmptyUtil.isEmpty(rs)) {
                continue;
            }
            for (CompareResult r : rs) {
                if (isSrc) {
                    if (EmptyUtil.isNoEmpty(r.getSrcIdSet())) {
                        //类型 Object
                        Set<String> srcIds = r.getSrcIdSet().stream().map(Objects::toString).collect(Collectors.toSet());
                        idStrSet.addAll(srcIds);
                    }
                } else {
                    if (EmptyUtil.isNoEmpty(r.getTarIdSet())) {
                        Set<String> tarIds = r.getTarIdSet().stream().map(Objects::toString).collect(Collectors.toSet());
                        idStrSet.addAll(tarIds);
                    }
                }
            }
        }
        return idStrSet;
    }
}
