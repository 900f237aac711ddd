/*
 * Saves agent pay bills: it supplies the save service, registers the save validators and fills
 * derived fields before and after the data is written. Inside the transaction it fills payee bank
 * data, the entry count and totals, entry pay status and any missing base currency. Before
 * execution it sets refund amounts, default province and city, and the book date. After the save
 * it stamps each entry's original entry id and saves again. It then writes back to the source
 * bills, at once for one source type and as a batch for the rest.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.AgentFillPropHelper;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.factory.AgentPayBillFactory;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BeBillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.BillTypeHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.AgentBillVirtualValidator;
import kd.fi.cas.validator.AgentPayBillIsFreezeValidator;
import kd.fi.cas.validator.AgentPayBillSaveValidator;
import kd.fi.cas.validator.AgentPayBillWriteValidator;
import kd.fi.cas.validator.BillNoSaveValidator;
import kd.fi.cas.validator.CrossBorderPayLicenseValidator;
import kd.fi.cas.validator.OrgFinishinitValidator;
import kd.fi.cas.validator.QuotationOpPayOrAgentValidator;
import kd.fi.cas.validator.agent.AgentAccountCashValidator;
import kd.fi.cas.validator.agent.AgentBillEntrustExcessValidator;
import kd.fi.cas.validator.agent.AgentBillRepayExcessValidator;
import kd.fi.cas.validator.common.AccountUseOrgValidator;
import kd.fi.cas.validator.common.SealedOrgValidator;
import kd.fi.cas.validator.common.TxLockValidator;

/**
 * 委托付款单-保存
 */
public class AgentPaySaveOp extends CommonOpServicePlugIn {

    /**
     * Operation parameter key; only when its value is exactly the string "true" does setEntryCount
     * treat the save as appending rows to entries already stored, so header totals must also count
     * the stored rows.
     */
    private final static String BOS_SAVE_APPEND_ENTRY_ROWS = "bos_save_appendentryrows";

    @Override
    protected IOpService registerService() {
        return AgentPayBillFactory.getSaveService();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Book date is loaded so that BookDateHelper.resetBookDate can fill it in
        // beforeExecuteOperationTransaction.
        fieldKeys.add("bookdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SealedOrgValidator());
        e.addValidator(new BillNoSaveValidator());
        e.addValidator(new CrossBorderPayLicenseValidator());
        e.addValidator(new AgentBillVirtualValidator());
        e.getValidators().add(new OrgFinishinitValidator());
        e.getValidators().add(new QuotationOpPayOrAgentValidator());
        e.getValidators().add(new AgentPayBillIsFreezeValidator());
        e.getValidators().add(new TxLockValidator());
        e.addValidator(new AgentAccountCashValidator());
        // This write validator runs in SAVEVALIDATE mode, apart from the SAVE mode used for the
        // real write-back in afterExecuteOperationTransaction.
        e.addValidator(new AgentPayBillWriteValidator(WriteBackOperateEnum.SAVEVALIDATE));
        e.addValidator(new AgentPayBillSaveValidator());
        e.addValidator(new AgentBillEntrustExcessValidator());
        e.addValidator(new AgentBillRepayExcessValidator());
        e.addValidator(new AccountUseOrgValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // 填充收款银行信息
        AgentPayBillHelper.fillPayeeBankData(entities);
        // 设置分录笔数
        setEntryCount(entities);
        // 填充分录状态
        AgentPayBillHelper.fillEntryPayStatus(entities, BeBillStatusEnum.OP);
        // 设置本位币
        Set<Long> noBaseCurrencyOrgIds = Arrays.stream(entities).filter(d -> EmptyUtil.isEmpty(d.get("basecurrency")))
                .map(d -> DynamicObjectHelper.getPk(d, "org")).collect(Collectors.toSet());
        // The currency lookup is done only when at least one bill lacks a base currency, with one
        // query for all distinct orgs involved.
        if (!noBaseCurrencyOrgIds.isEmpty()) {
            Map<Long, DynamicObject> orgIdWithBaseCurrency = SystemStatusCtrolHelper.getStandardCurrencyByOrgIds(noBaseCurrencyOrgIds);
            for (DynamicObject entity : entities) {
                if (EmptyUtil.isEmpty(entity.get("basecurrency"))) {
                    entity.set("basecurrency", orgIdWithBaseCurrency.get(DynamicObjectHelper.getPk(entity, "org")));
                }
            }
        }
    }

    private void setEntryCount(DynamicObject[] entities) {
        // Without the append flag the header count is just the in-memory entry size and the
        // amounts are left as they are; with it, bills are split by whether their bill type is
        // encrypted, and a bill with no bill type counts as plain.
        boolean appendEntryRows = param.getParams().containsKey(BOS_SAVE_APPEND_ENTRY_ROWS) && "true".equals(param.getParams().get(BOS_SAVE_APPEND_ENTRY_ROWS));
        if (appendEntryRows) {
            // 按单据类型是否加密分组
            Map<Boolean, List<DynamicObject>> encryptGroupMap = new HashMap<>();
            for (DynamicObject entity : entities) {
                DynamicObject billtype = entity.getDynamicObject("billtype");
                boolean isEncrypt = billtype != null && BillTypeHelper.isEncrypt(String.valueOf(billtype.getLong("id")));
                encryptGroupMap.computeIfAbsent(isEncrypt, k -> new ArrayList<>()).add(entity);
            }

            // Plain amounts can be summed in SQL; encrypted ones are read row by row and decrypted
            // in memory instead.
            List<DynamicObject> plainEntities = encryptGroupMap.get(false);

            if (plainEntities != null && !plainEntities.isEmpty()) {
                List<String> pks = plainEntities.stream().map(d -> d.getString("id")).collect(Collectors.toList());
                // Keyed by the long id so the fid read from the database finds its bill; a
                // repeated id among the bills would make toMap throw.
                Map<Long, DynamicObject> entityMap = plainEntities.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
                calcEntryAmountByPlainSql(pks, entityMap);
            }

            List<DynamicObject> encryptEntities = encryptGroupMap.get(true);

            if (encryptEntities != null && !encryptEntities.isEmpty()) {
                List<String> pnks = encryptEntities.stream().map(d -> d.getString("id")).collect(Collectors.toList());
                Map<Long, DynamicObject> entityMap = encryptEntities.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
                calcEntryAmountByDecrypt(pnks, entityMap);
            }
        } else {
            for (DynamicObject info : entities) {
                info.set("count", info.getDynamicObjectCollection("entry").size());
            }
        }
    }

    /**
     * A grouped query gives the count and sums per bill from stored rows only. A bill with no
     * stored rows yields no row and keeps its header untouched. Null sums count as zero, and the
     * values are added to the header's current amounts.
     */
    private void calcEntryAmountByPlainSql(List<String> pks, Map<Long, DynamicObject> entityMap) {
        // 查询明文分录
        DataSet entryAmountDs = DB.queryDataSet("queryagententrycount", DBRouteConst.cas, "select fid,count(1) as count,sum(fplainamount) as amount,sum(fplainlocalamount) as localamt from T_CAS_AgentPayBillEntry where fid in (" + String.join(",", pks) + ") group by fid");
        try {
            Iterator<Row> iterator = entryAmountDs.iterator();
            while (iterator.hasNext()){
                Row row = iterator.next();
                Long id = row.getLong("fid");
                DynamicObject info = entityMap.get(id);
                if (info != null) {
                    int count = row.getInteger("count");
                    BigDecimal sumAmt = row.getBigDecimal("amount") == null ? BigDecimal.ZERO : row.getBigDecimal("amount");
                    BigDecimal sumLocalAmt = row.getBigDecimal("localamt") == null ? BigDecimal.ZERO : row.getBigDecimal("localamt");
                    updateHeadAmount(info, count, sumAmt, sumLocalAmt);
                }
            }
        } finally {
            entryAmountDs.close();
        }
    }

    /**
     * Totals here are rebuilt from scratch: each stored row's encrypted amounts are decrypted and
     * summed, then the in-memory entries are added. The sums replace the header values rather than
     * add to them. For example, stored rows 100 and 50 plus one in-memory row of 25 give count 3
     * and payamount 175.
     */
    private void calcEntryAmountByDecrypt(List<String> pks, Map<Long, DynamicObject> entityMap) {
        // 查询加密分录
        DataSet entryDs = DB.queryDataSet("queryagententrycountencrypt", DBRouteConst.cas, "select fid, famount, flocalamount from T_CAS_AgentPayBillEntry where fid in (" + String.join(",", pks) + ")");
        Map<Long, BigDecimal> sumAmtMap = new HashMap<>();
        Map<Long, BigDecimal> sumLocalAmtMap = new HashMap<>();
        Map<Long, Integer> countMap = new HashMap<>();
        // 解密结果缓存，相同加密串只解密一次
        Map<String, BigDecimal> decodeCache = new HashMap<>();
        try {
            Iterator<Row> iterator = entryDs.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long fid = row.getLong("fid");
                // Each stored row is counted even when its amount fields are blank, since blanks
                // decode to zero.
                countMap.merge(fid, 1, Integer::sum);

                String encryptAmt = row.getString("famount");
                BigDecimal amt = getOrDecode(encryptAmt, decodeCache);
                sumAmtMap.merge(fid, amt, BigDecimal::add);

                String encryptLocalAmt = row.getString("flocalamount");
                BigDecimal localAmt = getOrDecode(encryptLocalAmt, decodeCache);
                sumLocalAmtMap.merge(fid, localAmt, BigDecimal::add);
            }
        } finally {
            entryDs.close();
        }

        // 累加内存中的分录
        for (Map.Entry<Long, DynamicObject> entry : entityMap.entrySet()) {
            Long id = entry.getKey();
            DynamicObject info = entry.getValue();
            DynamicObjectCollection memEntries = info.getDynamicObjectCollection("entry");
            if (memEntries != null) {
                for (DynamicObject row : memEntries) {
                    String encAmt = row.getString("e_encryptamount");
                    sumAmtMap.merge(id, getOrDecode(encAmt, decodeCache), BigDecimal::add);

                    String encLocalAmt = row.getString("e_encryptlocalamt");
                    sumLocalAmtMap.merge(id, getOrDecode(encLocalAmt, decodeCache), BigDecimal::add);

                    countMap.merge(id, 1, Integer::sum);
                }
            }
        }
        // Loops over every bill, not just those with rows, so a bill with no entries at all gets
        // count 0 and zero amounts.
        for (Map.Entry<Long, DynamicObject> entry : entityMap.entrySet()) {
            Long id = entry.getKey();
            DynamicObject info = entry.getValue();
            updateHeadAmountTotal(info, countMap.getOrDefault(id, 0), sumAmtMap.getOrDefault(id, BigDecimal.ZERO), sumLocalAmtMap.getOrDefault(id, BigDecimal.ZERO));
        }
    }

    private BigDecimal getOrDecode(String encryptStr, Map<String, BigDecimal> cache) {
        // Null or blank text yields zero without decoding and is not cached.
        if (encryptStr == null || encryptStr.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return cache.computeIfAbsent(encryptStr, AgentPayBillHelper::decodeAmount);
    }

    /**
     * Adds stored values to in-memory ones. For example, 3 in-memory entries with header payamount
     * 300 and 5 stored rows summing 500 give count 8 and payamount 800.
     */
    private void updateHeadAmount(DynamicObject info, int dbEntryCount, BigDecimal dbSumAmt, BigDecimal dbSumLocalAmt) {
        info.set("count", info.getDynamicObjectCollection("entry").size() + dbEntryCount);
        BigDecimal payAmount = info.getBigDecimal("payamount").add(dbSumAmt);
        info.set("payamount", payAmount);
        BigDecimal localAmt = info.getBigDecimal("localamt").add(dbSumLocalAmt);
        info.set("localamt", localAmt);
        setHeadDpAndLossAmt(info, payAmount, localAmt);
    }

    private void updateHeadAmountTotal(DynamicObject info, int totalCount, BigDecimal totalSumAmt, BigDecimal totalSumLocalAmt) {
        info.set("count", totalCount);
        info.set("payamount", totalSumAmt);
        info.set("localamt", totalSumLocalAmt);
        setHeadDpAndLossAmt(info, totalSumAmt, totalSumLocalAmt);
    }

    /**
     * Unmatched amount is always recomputed as pay amount minus matched amount, before the rate
     * check. The dp fields are derived only when the agreed rate is nonzero.
     */
    private void setHeadDpAndLossAmt(DynamicObject info, BigDecimal payAmount, BigDecimal localAmt) {
        BigDecimal matchAmount = info.getBigDecimal("matchamount");
        info.set("unmatchamount", payAmount.subtract(matchAmount));
        DynamicObject dpcurrency = info.getDynamicObject("dpcurrency");
        DynamicObject basecurrency = info.getDynamicObject("basecurrency");
        String agreedquotation = info.getString("agreedquotation");
        String dppayquotation = info.getString("dppayquotation");
        BigDecimal agreedRate = info.getBigDecimal("agreedrate");
        if (agreedRate.compareTo(new BigDecimal(0)) == 0) {
            // With a zero agreed rate, dpamt, dplocalamt and lossamt keep their earlier values.
            return;
        }

        BigDecimal dpAmt;
        if (dpcurrency != null) {
            // Converts the pay amount by the agreed rate and quotation mode, rounded to the dp
            // currency's precision, or to 10 places when no dp currency is set.
            dpAmt = QuotationHelper.callToCurrency(payAmount, agreedRate, agreedquotation, dpcurrency.getInt("amtprecision"));
        } else {
            dpAmt = QuotationHelper.callToCurrency(payAmount, agreedRate, agreedquotation, 10);
        }
        BigDecimal dpExchangeRate = info.getBigDecimal("dpexchangerate");
        BigDecimal dpLocalAmt;
        if (basecurrency != null) {
            // Converts the dp amount into the base currency with the dp exchange rate, using the
            // base currency's precision or 10 places when none is set.
            dpLocalAmt = QuotationHelper.callToCurrency(dpAmt, dpExchangeRate, dppayquotation, basecurrency.getInt("amtprecision"));
        } else {
            dpLocalAmt = QuotationHelper.callToCurrency(dpAmt, dpExchangeRate, dppayquotation, 10);
        }
        info.set("dpamt", dpAmt);
        info.set("dplocalamt", dpLocalAmt);
        // The loss is the local amount minus the converted dp local amount; local 1000 against dp
        // local 980 gives 20.
        info.set("lossamt", localAmt.subtract(dpLocalAmt));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Runs before the save executes, so the refund amounts, default province and city, and
        // book date set here are part of what gets saved.
        super.beforeExecuteOperationTransaction(e);
        //退款已退金额、可退余额
        RefundHelper.setSomeRefundAmtFields(e.getDataEntities(), "cas_agentpaybill");
        // 设置默认省市
        AgentFillPropHelper.setDefaultProviceCity(e.getDataEntities());
        //补齐入账日期
        BookDateHelper.resetBookDate(e.getDataEntities());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 保存后事件
        List<DynamicObject> bills = new ArrayList<>(10);
        for (DynamicObject info : e.getDataEntities()) {
            String sourceBillType = info.getString("sourcebilltype");
            // Bills from fr_glreim_paybill get a real-time write-back task of their own and are
            // kept out of the batch.
            if ("fr_glreim_paybill".equals(sourceBillType)) {
                WriteBackTaskHelper.addRealtimeTask(info, sourceBillType, WriteBackOperateEnum.SAVE, AgentWriteBackConsumer.class);
            } else {
                bills.add(info);
            }
            // Entries of bills whose source is repay keep their existing original entry id; other
            // entries with an empty one take their own id, which exists only once the save has
            // run.
            if(!"repay".equals(sourceBillType)) {
                DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
                if (entry != null && entry.size() > 0) {
                    for (DynamicObject row : entry) {
                        long eOriginalAgentEntryId = row.getLong("e_originalagententryid");
                        if (EmptyUtil.isEmpty(eOriginalAgentEntryId)) {
                            row.set("e_originalagententryid", row.get("id"));
                        }
                    }
                }
            }
        }
        // Saves again so the original entry ids stamped above are stored.
        SaveServiceHelper.update(e.getDataEntities());
        // Batch write-back in SAVE mode for all bills not handled by the real-time task.
        WriteBackServiceImpl.getInstance().batchWrite(bills, WriteBackOperateEnum.SAVE, AgentWriteBackConsumer.class);
    }
}
