/*
 * Reverses a period-end checkout for each selected organization. Before the transaction, one
 * application log entry is written per record. After the transaction, the organization's
 * cash-management initialization is loaded and the current period's checkout record and journal
 * balances are deleted. The organization is then moved back one period, that period's close record
 * is removed, its checkout record is reopened and its journal totals are backed out of the stored
 * balances. When the helper and the rollback option allow, submitted or audited balance adjustment
 * bills are returned to saved state. The steps must run in this order, because the previous period
 * is only known after the move back.
 */
package kd.fi.cas.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.CloseRecordHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AppLogHelper;
import kd.fi.cas.helper.FinalCheckOutHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.info.AccountAmount;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.FinalCheckOutAntiCheckValidator;

/**
 *  <p>
 *  反结账
 *  <ul>
 *      <li>删除本期结账单和余额数据</li>
 *      <li>回退上一期间的余额数据</li>
 *      <li>更新上一期的结账单为非结账状态</li>
 *      <li>若有已提交/已审核的余额调整单，则撤销提交/反审核余额调整单</li>
 *      <li>日志跟踪</li>
 *  </ul>
 *  </p>
 */
public class FinalCheckOutAntiCheckOp extends AbstractOperationServicePlugIn {

    /**
     * Used only to note an organization that has no previous period to return to.
     */
    private static final Log logger = LogFactory.getLog(FinalCheckOutAntiCheckOp.class);

    /**
     * Shared helper instance that decides whether balance adjustment bills must be reverted for a
     * checkout record.
     */
    private FinalCheckOutHelper finalCheckOutHelper = FinalCheckOutHelper.getInstance();

    /**
     * Makes the checkout status and period fields available on the data entities this operation
     * receives.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("checkoutstatus");
        e.getFieldKeys().add("period");
    }

    /**
     * Registers the validator bound to the checkout entity, so each record is checked before the
     * transaction steps run.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        FinalCheckOutAntiCheckValidator validator = new FinalCheckOutAntiCheckValidator();
        validator.setEntityKey("cas_finalcheckout");
        e.addValidator(validator);
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        ArrayList<AppLogInfo> appLogInfos = new ArrayList<>(dataEntities.length);

        // Each log entry queries its checkout record again by primary key for the organization and
        // period names; all entries are written in one batch.
        for (DynamicObject dataEntity : dataEntities) {
            AppLogInfo appLogInfo = createAppLog(dataEntity.getPkValue());
            appLogInfos.add(appLogInfo);
        }

        LogServiceHelper.addBatchLog(appLogInfos);
    }



    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The mere presence of closeCacheKey marks the call as part of period closing; its value
        // is never read.
        boolean isClosePeriod = getOption().containsVariable("closeCacheKey");
        // Rollback defaults to true when the option is absent. When the option is present, only
        // the string "1" keeps it true, so "0", "true" or an empty value turn it off.
        boolean rollback = true;
        if (getOption().containsVariable("rollback")) {
            rollback = "1".equals(getOption().getVariableValue("rollback"));
        }

        // Organization ids are gathered first, so all initialization records load in one call;
        // duplicate organizations collapse in the set.
        Set<Long> orgIds = new HashSet<>(e.getDataEntities().length);
        for(DynamicObject  finalcheckout: e.getDataEntities()) {
            DynamicObject org = finalcheckout.getDynamicObject("org");
            long orgId = org.getLong("id");
            orgIds.add(orgId);
        }
        //本期
        Map<Long, DynamicObject> cashMgtInitMap = SystemStatusCtrolHelper.loadCashMgtInit(orgIds);
        for (int i = 0; i < e.getDataEntities().length; i++) {
            //当前操作的会计主体
            DynamicObject finalcheckout = e.getDataEntities()[i];
            DynamicObject org = finalcheckout.getDynamicObject("org");

            long orgId = org.getLong("id");

            // Every organization must have an initialization record here, because the current
            // period is read from it before anything is deleted.
            DynamicObject cashMgtInit = cashMgtInitMap.get(orgId);
            // currentPeriod is captured before the move back, so the two deletes that follow
            // target the period being undone.
            DynamicObject currentPeriod = cashMgtInit.getDynamicObject("currentperiod");

            // delete current period checkout record
            deleteCurrentCheckoutRecord(org, currentPeriod);
            deleteCurrentBalance(org, currentPeriod);

            //切换到上一期间
            DynamicObject prevPeriod = SystemStatusCtrolHelper.moveToPrevPeriod(orgId);

            // With no previous period, processing stops after the deletes: the close record,
            // checkout record, balances and adjustment bills are left untouched.
            if (null == prevPeriod) {
                logger.info("orgid:{}, 上一期间数据为空", orgId);
                continue;
            }

            // delete close record
            CloseRecordHelper.deleteRecord(orgId, prevPeriod.getLong("id"));

            // update previous checkout record
            updatePreviousCheckoutRecord(org, prevPeriod);

            // update previous balance
            updatePreviousBalance(org, prevPeriod);

            // Adjustment bills are reset only when the helper asks for it and either the check
            // item is not effective or rollback is on. For example, helper true, item effective
            // and rollback "0" leave the bills unchanged.
            Boolean checkBalance =  finalCheckOutHelper.toCreateBalanceAdjust(finalcheckout, isClosePeriod);
            boolean isBalance = FinalCheckOutHelper.getInstance().checkItemIsEffective(orgId);
            if (checkBalance && (!isBalance || rollback)){
                updateBalanceAdjust(cashMgtInit);
            }
        }
    }

    /**
     * Builds the success log for one checkout record. If the query finds no row, the organization
     * id stays 0 and the number, name and period stay empty strings. If several rows come back,
     * the last one wins.
     */
    private AppLogInfo createAppLog(Object finalCheckOutId) {
        long orgId = 0;
        String orgNumber = "";
        String orgName = "";
        String currentPeriod = "";
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_finalcheckout",
            "id,org.id,org.name,org.number,period.name",
            new QFilter[]{new QFilter("id", "=", finalCheckOutId)}, null)) {

            while (ds.hasNext()) {
                Row row = ds.next();
                orgId = row.getLong("org.id");
                orgNumber = row.getString("org.number");
                orgName = row.getString("org.name");
                currentPeriod = row.getString("period.name");
            }
        }

        MultiLangEnumBridge successDesc =
            AppLogHelper.buildMultiLangBridge("%1$s%2$s%3$s反结账成功", "FinalCheckOutAntiCheckOp_0", "fi-cas-opplugin");
        // Client type and IP from the operation options are copied into the request context only
        // when both are present, and before the log entry is created.
        if (operateOption.containsVariable("clientType") && operateOption
            .containsVariable("clientIP")) {
            RequestContext.get().setClient(operateOption.getVariableValue("clientType"));
            RequestContext.get().setLoginIP(operateOption.getVariableValue("clientIP"));
        }
        //操作名称
        MultiLangEnumBridge opNameBridge =
            AppLogHelper.buildMultiLangBridge("反结账", "FinalCheckOutAntiCheckOp_1", "fi-cas-opplugin");
        // The three values fill the success message placeholders in order: organization number,
        // organization name, period name.
        return AppLogHelper.createAppLog("cas_finalcheckout", orgId, "anticheckout",
            opNameBridge, successDesc, new Object[]{orgNumber, orgName, currentPeriod});
    }

    /**
     * Returns the organization's submitted or audited balance adjustment bills to saved state and
     * clears their audit date and auditor. The date range comes from the end date of the period
     * before the initialization's current period, formatted by DateUtils with false for the upper
     * bound and true for the lower. All bills are saved in one call, and afterwards one log entry
     * per bill number is written.
     */
    private void updateBalanceAdjust(final DynamicObject cashMgtInit){
        DynamicObject currentPeriod = cashMgtInit.getDynamicObject("currentperiod");
        DynamicObject prevPeriod = PeriodHelper.getPrevPeriod(currentPeriod.getLong("id"));
        Date date = prevPeriod.getDate("enddate");
        QFilter filter = new QFilter("org", "=", cashMgtInit.getDynamicObject("org").getPkValue())
                .and("bizdate", "<=", DateUtils.getDataFormat(date,false))
                .and("bizdate", ">=", DateUtils.getDataFormat(date,true))
                .and("billstatus", "in", Arrays.asList(BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue()));
        DynamicObject[] balanceAdjusts = BusinessDataServiceHelper.load("cas_balanceadjust",
                "id,billstatus,auditdate,auditor,billno", new QFilter[] { filter });
        if (balanceAdjusts != null && balanceAdjusts.length > 0){
            ArrayList<AppLogInfo> appLogInfos = new ArrayList<>(balanceAdjusts.length);
            for (DynamicObject balanceAdjust : balanceAdjusts) {
                balanceAdjust.set("billstatus", BillStatusEnum.SAVE.getValue());
                balanceAdjust.set("auditdate",null);
                balanceAdjust.set("auditor",null);
                MultiLangEnumBridge opDesc = AppLogHelper.buildMultiLangBridge(
                        "反结账自动触发，编号%s，撤销成功/反审核成功。", "FinalCheckOutAntiCheckOp_2",
                        "fi-cas-opplugin");
                MultiLangEnumBridge opNameBridge = AppLogHelper.buildMultiLangBridge("反结账",
                        "FinalCheckOutAntiCheckOp_1", "fi-cas-opplugin");
                // These log entries take the organization from the request context, not from the
                // bill.
                AppLogInfo appLog = AppLogHelper.createAppLog("cas_finalcheckout", RequestContext.get().getOrgId(),
                        "anticheckout", opNameBridge, opDesc,
                        new Object[] { balanceAdjust.getString("billno") });
                appLogInfos.add(appLog);
            }
            SaveServiceHelper.save(balanceAdjusts);
            LogServiceHelper.addBatchLog(appLogInfos);
        }
    }

    /**
     * Subtracts the previous period's journal debit and credit sums, grouped by account and
     * currency, from each matching balance row and recomputes the month and year balances. Every
     * row is marked not balanced, including type 3 rows, which are otherwise saved as loaded. Type
     * 1 rows match cash accounts and type 2 rows match bank accounts. A row without an account is
     * saved with only the flag changed.
     */
    private void updatePreviousBalance(DynamicObject org, DynamicObject prevPeriod) {
        List<AccountAmount> cashJournalList = getCashJournals(org, prevPeriod);
        List<AccountAmount> bankJournalList = getBankJournals(org, prevPeriod);

        QFilter[] balanceFilters = createFilters(org, prevPeriod);
        DynamicObject[] journalBalanceList = BusinessDataServiceHelper.load("cas_journalbalance",
                "id, type, org, openorg, accountcash, accountbank, currency, period, monthstart, monthdebit, monthcredit, monthbalance, yearstart, yeardebit, yearcredit, yearbalance, isbalanced", balanceFilters);
        for (DynamicObject journalbalance:journalBalanceList) {
            String type = journalbalance.getString("type");
            journalbalance.set("isbalanced",0);
            if (type.equals("3")) continue;
            long currencyId = journalbalance.getDynamicObject("currency").getLong("id");
            if (type.equals("1")){
                DynamicObject cash = journalbalance.getDynamicObject("accountcash");
                if (cash != null){
                    long acctId = cash.getLong("id");
                    calculateBalance(cashJournalList, journalbalance, currencyId, acctId);
                }
            }
            else if (type.equals("2")){
                DynamicObject bank = journalbalance.getDynamicObject("accountbank");
                if (bank != null) {
                    long acctId = journalbalance.getDynamicObject("accountbank").getLong("id");
                    calculateBalance(bankJournalList, journalbalance, currencyId, acctId);
                }
            }
        }
        SaveServiceHelper.save(journalBalanceList);
    }

    /**
     * Collects the ids of checkout records for the organization and period, then deletes them in
     * one call; nothing is deleted when none match.
     */
    private void deleteCurrentCheckoutRecord(DynamicObject org, DynamicObject currentPeriod) {
        QFilter[] filters = createFilters(org, currentPeriod);
        Set<Long> ids = new HashSet<>(10);

        try (DataSet ds = QueryServiceHelper
            .queryDataSet(this.getClass().getName(), "cas_finalcheckout", "id", filters, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                ids.add(row.getLong("id"));
            }
        }

        if (ids.size() > 0) {
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("cas_finalcheckout"),
                ids.toArray(new Long[0]));
        }
    }

    /**
     * Organization-and-period filter shared by checkout records, balance rows and both journal
     * queries.
     */
    private QFilter[] createFilters(DynamicObject org, DynamicObject period) {
        QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
        QFilter periodFilter = new QFilter("period", "=", period.getLong("id"));

        return new QFilter[] {orgFilter, periodFilter};
    }

    /**
     * When filterState is true, type 3 balance rows are excluded, so deleteCurrentBalance keeps
     * them; otherwise rows of every type match.
     */
    private QFilter[] createFilters4Balance(DynamicObject org, DynamicObject period) {
        QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
        QFilter periodFilter = new QFilter("period", "=", period.getLong("id"));
        QFilter[] qFilters = null;
        boolean filterState = filterState(org, period);
        if (filterState) {
            QFilter qType = new QFilter("type", "!=", "3");

            qFilters = new QFilter[] {orgFilter, periodFilter,qType};
        } else {
            qFilters = new QFilter[] { orgFilter, periodFilter};
        }

        return qFilters;
    }

    /**
     * 本期存在 cas_rec_edc 记录，且 cas_rec_init 本期已完成初始化时返回 true
     */
    private boolean filterState(DynamicObject org, DynamicObject period) {
        DynamicObject startState = BusinessDataServiceHelper.loadSingle("cas_rec_edc",
            createStateStartFilters(org, period));
        if (startState == null || EmptyUtil.isEmpty(startState)) {
            return false;
        }
        DynamicObject initState =
            BusinessDataServiceHelper.loadSingle("cas_rec_init", createStateInitFilters(org, period));
        if (initState == null || EmptyUtil.isEmpty(initState)) {
            return false;
        }
        return true;
    }

    /**
     * Start-state records are matched on recperiod rather than period.
     */
    private QFilter[] createStateStartFilters(DynamicObject org, DynamicObject period) {
        QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
        QFilter periodFilter = new QFilter("recperiod", "=", period.getLong("id"));
        return new QFilter[] {orgFilter, periodFilter};
    }

    /**
     * Init records match only when isfinishinit equals "1" for the given initperiod.
     */
    private QFilter[] createStateInitFilters(DynamicObject org, DynamicObject period) {
        QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
        QFilter periodFilter = new QFilter("initperiod", "=", period.getLong("id"));
        QFilter initFilter = new QFilter("isfinishinit", "=", "1");
        return new QFilter[] {orgFilter, periodFilter, initFilter};
    }

    /**
     * Uses the same collect-ids-then-delete pattern as the checkout record, but with the
     * type-aware balance filter.
     */
    private void deleteCurrentBalance(DynamicObject org, DynamicObject curPeriod) {
        QFilter[] curPeriodBalanceFilters = createFilters4Balance(org, curPeriod);
        Set<Long> ids = new HashSet<>(10);

        try (DataSet ds = QueryServiceHelper
            .queryDataSet(this.getClass().getName(), "cas_journalbalance", "id", curPeriodBalanceFilters, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                ids.add(row.getLong("id"));
            }
        }

        if (ids.size() > 0) {
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("cas_journalbalance"),
                ids.toArray(new Long[0]));
        }
    }

    /**
     * Reopens the previous period's checkout record. Only the first loaded record is changed: its
     * checkout status is set to 1 and its message is cleared. If no record is found, nothing
     * happens.
     */
    private void updatePreviousCheckoutRecord(DynamicObject org, DynamicObject prePeriod) {
        QFilter[] preCheckoutRecordFilters = createFilters(org, prePeriod);

        DynamicObject[] preFinalcheckoutList = BusinessDataServiceHelper.load("cas_finalcheckout",
            "id, checkoutstatus, org, period, checkoutmsg", preCheckoutRecordFilters);

        if (EmptyUtil.isEmpty(preFinalcheckoutList)) {
            return;
        }

        DynamicObject perCheckoutRecord = preFinalcheckoutList[0];
        perCheckoutRecord.set("checkoutstatus", 1);
        perCheckoutRecord.set("checkoutmsg", null);
        SaveServiceHelper.save(new DynamicObject[] {perCheckoutRecord});
    }

    /**
     * Sums the debit and credit amounts of the previous period's bank journals per bank account
     * and currency, turning each group into one AccountAmount. Both data sets are closed by the
     * try block.
     */
    private List<AccountAmount> getBankJournals(DynamicObject org, DynamicObject prevPeriod) {
        List<AccountAmount> bankJournalList = new LinkedList<>();

        QFilter[] bankJournalFilters = createFilters(org, prevPeriod);
        try (DataSet bankJournalRawDataSet = QueryServiceHelper
            .queryDataSet(this.getClass().getName() + ".bankjournal", "cas_bankjournal",
                "accountbank,currency,debitamount,creditamount", bankJournalFilters, null);
            DataSet bankJournalGroupByDataSet =
                bankJournalRawDataSet.groupBy(new String[] {"accountbank", "currency"}).sum("debitamount").sum("creditamount").finish()) {
            bankJournalGroupByDataSet.forEach(row -> {
                AccountAmount acctAmount = new AccountAmount();
                acctAmount.setAccount(row.getLong("accountbank"));
                acctAmount.setCurrency(row.getLong("currency"));
                acctAmount.setCreditAmount(row.getBigDecimal("creditamount"));
                acctAmount.setDebitAmount(row.getBigDecimal("debitamount"));
                bankJournalList.add(acctAmount);
            });
        }

        return bankJournalList;
    }

    /**
     * Applies the same grouping as for bank journals, here over cash journals keyed by cash
     * account.
     */
    private List<AccountAmount> getCashJournals(DynamicObject org, DynamicObject prevPeriod) {
        List<AccountAmount> cashJournalList = new LinkedList<>();

        QFilter[] cashJournalFilters = createFilters(org, prevPeriod);
        try (DataSet cashJournalRawDataSet = QueryServiceHelper
            .queryDataSet(this.getClass().getName() + ".cashjournal", "cas_cashjournal",
                "accountcash,currency,debitamount,creditamount", cashJournalFilters, null);
            DataSet cashJournalGroupByDataSet =
                cashJournalRawDataSet.groupBy(new String[] {"accountcash", "currency"}).sum("debitamount").sum("creditamount").finish()) {
            cashJournalGroupByDataSet.forEach(row -> {
                AccountAmount acctAmount = new AccountAmount();
                acctAmount.setAccount(row.getLong("accountcash"));
                acctAmount.setCurrency(row.getLong("currency"));
                acctAmount.setCreditAmount(row.getBigDecimal("creditamount"));
                acctAmount.setDebitAmount(row.getBigDecimal("debitamount"));
                cashJournalList.add(acctAmount);
            });
        }

        return cashJournalList;
    }

    /**
     * Applies the first journal group that matches both account and currency, then stops; with no
     * match the row is unchanged. Month and year debit and credit are reduced by the group sums,
     * and each balance is recomputed as start minus credit plus debit. Example: monthstart 1000,
     * monthdebit 500 and monthcredit 300, with group debit 200 and credit 100, give monthdebit
     * 300, monthcredit 200 and monthbalance 1000 - 200 + 300 = 1100. The year fields follow the
     * same steps.
     */
    private void calculateBalance(List<AccountAmount> cashJournalList, DynamicObject journalbalance, long currencyId, long acctId) {
        for (AccountAmount journal:cashJournalList) {
            long journalAcctId = journal.getAccount();
            long journalCurrencyId = journal.getCurrency();
            if ((acctId != journalAcctId) || (currencyId != journalCurrencyId)) continue;
            journalbalance.set("monthdebit",journalbalance.getBigDecimal("monthdebit").subtract(journal.getDebitAmount()));
            journalbalance.set("monthcredit",journalbalance.getBigDecimal("monthcredit").subtract(journal.getCreditAmount()));
            journalbalance.set("monthbalance",journalbalance.getBigDecimal("monthstart").subtract(journalbalance.getBigDecimal("monthcredit")).add(journalbalance.getBigDecimal("monthdebit")));
            journalbalance.set("yeardebit",journalbalance.getBigDecimal("yeardebit").subtract(journal.getDebitAmount()));
            journalbalance.set("yearcredit",journalbalance.getBigDecimal("yearcredit").subtract(journal.getCreditAmount()));
            journalbalance.set("yearbalance",journalbalance.getBigDecimal("yearstart").subtract(journalbalance.getBigDecimal("yearcredit")).add(journalbalance.getBigDecimal("yeardebit")));
            break;
        }
    }
}
