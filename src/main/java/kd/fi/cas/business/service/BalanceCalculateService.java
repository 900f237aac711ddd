package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.DateUtils;

/**
 * Computes, for the period-end close of each org, the balance adjustment of every bank account and
 * currency that has bank journals or bank statements up to the end of the period being closed
 * (the period of the org's checkout record):
 * adjusted journal balance = journal balance + unchecked statement amounts (credit - debit),
 * adjusted statement balance = statement balance + unchecked journal amounts (debit - credit).
 * Journals net debit - credit; statements follow the bank's side, credit - debit.
 * The results are unsaved cas_balanceadjust objects; problems are gathered per org.
 */
public class BalanceCalculateService {

    private List<Long> orgList = new ArrayList<>();
    private Map<Long, DynamicObject> orgDynamic = new LinkedHashMap<>();
    private final Map<Long, List<String>> errorMsgs = new LinkedHashMap<>();

    public void setOrgList(List<Long> orgList) {
        this.orgList = orgList;
    }

    public void setOrgDynamic(Map<Long, DynamicObject> orgDynamic) {
        this.orgDynamic = orgDynamic;
    }

    public Map<Long, List<String>> getErrorMsgs() {
        return errorMsgs;
    }

    public List<DynamicObject> calc() {
        errorMsgs.clear();
        List<DynamicObject> adjusts = new ArrayList<>();
        for (Long orgId : new LinkedHashSet<>(orgList)) {
            DynamicObject checkout = orgDynamic.get(orgId);
            DynamicObject period = checkout == null ? null : checkout.getDynamicObject("period");
            DynamicObject periodInfo = period == null ? null : QueryServiceHelper.queryOne("bd_period", "id,enddate",
                    new QFilter[]{new QFilter("id", "=", period.getPkValue())});
            if (periodInfo == null || periodInfo.getDate("enddate") == null) {
                errorMsgs.computeIfAbsent(orgId, k -> new ArrayList<>()).add(ResManager.loadKDString(
                        "结账期间不存在，无法计算余额调节表。", "BalanceCalculateService_0", "fi-cas-business"));
                continue;
            }
            Date endDate = periodInfo.getDate("enddate");
            // account_currency -> {journal, statement, unchecked journal, unchecked statement}
            Map<String, BigDecimal[]> amounts = new LinkedHashMap<>();
            sum(amounts, "cas_bankjournal", "bookdate", orgId, endDate, 0);
            sum(amounts, "cas_bankstatement", "bizdate", orgId, endDate, 1);
            for (Map.Entry<String, BigDecimal[]> entry : amounts.entrySet()) {
                String[] key = entry.getKey().split("_");
                BigDecimal[] amt = entry.getValue();
                DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("cas_balanceadjust");
                adjust.set("org", checkout.getDynamicObject("org"));
                adjust.set("period", period);
                adjust.set("bankaccount_id", Long.parseLong(key[0]));
                adjust.set("currency_id", Long.parseLong(key[1]));
                adjust.set("bizdate", endDate);
                adjust.set("journalamt", amt[0]);
                adjust.set("statementamt", amt[1]);
                adjust.set("adjustjournalamt", amt[0].add(amt[3]));
                adjust.set("adjuststatementamt", amt[1].add(amt[2]));
                adjusts.add(adjust);
            }
        }
        return adjusts;
    }

    /** Adds the entity's net amounts per account and currency into slot and slot + 2 (unchecked). */
    private void sum(Map<String, BigDecimal[]> amounts, String entity, String dateField, Long orgId, Date endDate, int slot) {
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter(dateField, "<=", DateUtils.getDataFormat(endDate, false))};
        for (DynamicObject row : QueryServiceHelper.query(entity,
                "accountbank.id acct,currency.id cur,debitamount,creditamount,ischeck", filters)) {
            BigDecimal[] amt = amounts.computeIfAbsent(row.getLong("acct") + "_" + row.getLong("cur"),
                    k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
            BigDecimal net = row.getBigDecimal("debitamount").subtract(row.getBigDecimal("creditamount"));
            net = slot == 1 ? net.negate() : net;
            amt[slot] = amt[slot].add(net);
            if (!row.getBoolean("ischeck")) {
                amt[slot + 2] = amt[slot + 2].add(net);
            }
        }
    }
}
