/*
 * Helpers of the bank balance adjustment table (cas_balanceadjust). A table holds the journal
 * balance and the bank (statement) balance of an account on a date, the unreached lines of each
 * side in entry "entryentity", both balances adjusted by those lines, and their difference.
 * Statement lines the journal lacks adjust the journal balance (credit adds, debit subtracts: the
 * bank's view); journal lines the bank lacks adjust the bank balance (debit adds, credit
 * subtracts).
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.DateUtils;

public class BalanceAdjustHelper {

    private static String dateField(String entityName) {
        return "cas_bankjournal".equals(entityName) ? "bookdate" : "bizdate";
    }

    /**
     * For each record (account in acctField, its currency, date in dateField), the ids of the
     * entity's lines dated up to that day that were checked only after it: on that day they were
     * still unreached. Keyed accountId_currencyId_entityName_yyyy-MM-dd.
     */
    public static Map<String, Set<String>> batchGetHasCheckedByDate(DynamicObject[] dataEntities, String entityName,
                                                                    String dateField, String acctField) {
        Map<String, Set<String>> result = new HashMap<>(dataEntities.length);
        for (DynamicObject info : dataEntities) {
            Date date = info.getDate(dateField);
            if (date == null) {
                continue;
            }
            long acctId = DynamicObject.toLong(info.get(acctField));
            long currencyId = DynamicObject.toLong(info.get("currency"));
            String key = acctId + "_" + currencyId + "_" + entityName + "_" + DateUtils.formatString(date, "yyyy-MM-dd");
            if (result.containsKey(key)) {
                continue;
            }
            Date dayEnd = DateUtils.getDataFormat(date, false);
            QFilter checkFilter = new QFilter("accountbank", "=", acctId).and("currency", "=", currencyId)
                    .and("checkdate", ">", dayEnd).and("entry.bizobject", "=", entityName);
            Set<Long> checkedIds = new HashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("cas_checkedresult", "entry.bizobjectid bizobjectid",
                    checkFilter.toArray())) {
                checkedIds.add(row.getLong("bizobjectid"));
            }
            Set<String> ids = new HashSet<>();
            if (!checkedIds.isEmpty()) {
                QFilter lineFilter = new QFilter("id", "in", checkedIds).and("ischeck", "=", "1")
                        .and(dateField(entityName), "<=", dayEnd);
                QueryServiceHelper.query(entityName, "id", lineFilter.toArray()).forEach(r -> ids.add(r.getString("id")));
            }
            result.put(key, ids);
        }
        return result;
    }

    /** The cashier initialization (cas_cashmgtinit) of each record's org, keyed by org id. */
    public static Map<Long, DynamicObject> getCasInitMap(DynamicObject[] dataEntities) {
        Set<Long> orgIds = new HashSet<>(dataEntities.length);
        for (DynamicObject info : dataEntities) {
            orgIds.add(DynamicObject.toLong(info.get("org")));
        }
        Map<Long, DynamicObject> result = new HashMap<>(orgIds.size());
        for (DynamicObject init : BusinessDataServiceHelper.load("cas_cashmgtinit",
                "id,org,startperiod,currentperiod,isfinishinit", new QFilter[]{new QFilter("org", "in", orgIds)})) {
            result.putIfAbsent(DynamicObject.toLong(init.get("org")), init);
        }
        return result;
    }

    /**
     * Net amount (debit minus credit) of the org's bank journal lines of the account and currency
     * in the given period that are not valid for reconciliation, i.e. booked before it was enabled.
     */
    public static BigDecimal getAmountByPeriod(Long periodId, Long accountBankId, Long orgId, Long currencyId) {
        QFilter filter = new QFilter("org", "=", orgId).and("accountbank", "=", accountBankId)
                .and("currency", "=", currencyId).and("period", "=", periodId).and("isvalid", "=", "0");
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query("cas_bankjournal", "debitamount,creditamount", filter.toArray())) {
            amount = amount.add(row.getBigDecimal("debitamount")).subtract(row.getBigDecimal("creditamount"));
        }
        return amount;
    }

    /**
     * Adds the entity's lines that meet the filters to the table as unreached lines and adjusts by
     * them the other side's balance. The first call for a side (other false) sets that balance from
     * the given one; later calls (other true) only add lines to it.
     */
    public static DynamicObject adJustAmount(DynamicObject balAdjust, BigDecimal balance, String entityName,
                                             QFilter[] filters, boolean other) {
        boolean statement = "cas_bankstatement".equals(entityName);
        String balField = statement ? "journalbalamt" : "statmntbalamt";
        String adjField = statement ? "adjustjournalamt" : "adjuststatementamt";
        if (!other) {
            balAdjust.set(balField, balance);
            balAdjust.set(adjField, balance);
        }
        BigDecimal adjusted = balAdjust.getBigDecimal(adjField);
        DynamicObjectCollection entry = balAdjust.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection lines = QueryServiceHelper.query(entityName,
                "id," + dateField(entityName) + " bizdate,debitamount,creditamount,description", filters);
        for (DynamicObject line : lines) {
            DynamicObject row = entry.addNew();
            row.set("bizobject", entityName);
            row.set("bizobjectid", line.get("id"));
            row.set("bizdate", line.get("bizdate"));
            row.set("debitamount", line.getBigDecimal("debitamount"));
            row.set("creditamount", line.getBigDecimal("creditamount"));
            row.set("description", line.getString("description"));
            BigDecimal in = statement ? line.getBigDecimal("creditamount") : line.getBigDecimal("debitamount");
            BigDecimal out = statement ? line.getBigDecimal("debitamount") : line.getBigDecimal("creditamount");
            adjusted = adjusted.add(in).subtract(out);
        }
        balAdjust.set(adjField, adjusted);
        return balAdjust;
    }

    /**
     * Sets on each table the difference of the adjusted bank balance and the adjusted journal
     * balance (diffamt) and whether the two agree (isbalance).
     */
    public static void batchSetDiffAndBankCg(List<DynamicObject> balanceAdjusts) {
        for (DynamicObject balAdjust : new ArrayList<>(balanceAdjusts)) {
            BigDecimal diff = balAdjust.getBigDecimal("adjuststatementamt").subtract(balAdjust.getBigDecimal("adjustjournalamt"));
            balAdjust.set("diffamt", diff);
            balAdjust.set("isbalance", diff.signum() == 0);
        }
    }
}
