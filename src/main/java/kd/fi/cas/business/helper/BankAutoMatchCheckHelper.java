/*
 * Automatic bank reconciliation: pairs not yet checked bank statement lines with bank journal
 * lines of the same org, account and currency under the reconciliation rules (cas_reconciliationrule).
 * Each entry row of a rule is one matching rule: a statement line and a journal line match when the
 * statement's debit equals the journal's credit and its credit the journal's debit (the bank's and
 * the company's view of the same money), and when every field named in e_matchfields (comma
 * separated; "date" compares the statement's bizdate with the journal's bookdate by day) is equal.
 * A line is paired once; rules and their rows are tried in order.
 */
package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.compare.result.CompareResult;
import kd.fi.cas.util.DateUtils;

public class BankAutoMatchCheckHelper {

    private static final String LINE_FIELDS = "id,bizdate,debitamount,creditamount,settlementnumber,oppunit,description";

    /**
     * One CheckResult per selected record (map of id, org, currency, accountbank, bizdate,
     * bizdateend, unreachdata) and rule, holding the pairs that rule found. Without bizdate, or with
     * unreachdata, lines have no lower date bound; without bizdateend no upper one.
     */
    public static List<CheckResult> autoMatchCal(List<Map<String, Object>> dataMap) {
        List<CheckResult> results = new ArrayList<>();
        DynamicObject[] rules = BusinessDataServiceHelper.load("cas_reconciliationrule", "id,entryentity", new QFilter[0], "id");
        for (Map<String, Object> map : dataMap) {
            Date begin = (Date) map.get("bizdate");
            Date end = (Date) map.get("bizdateend");
            boolean unreach = Boolean.TRUE.equals(map.get("unreachdata"));
            List<DynamicObject> statements = lines("cas_bankstatement", "bizdate", map, unreach ? null : begin, end);
            List<DynamicObject> journals = lines("cas_bankjournal", "bookdate", map, unreach ? null : begin, end);
            Set<Object> used = new HashSet<>();
            for (DynamicObject rule : rules) {
                CheckResult result = new CheckResult(map.get("id"), rule.getPkValue(), begin, end, unreach);
                for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
                    String fieldText = entry.getString("e_matchfields").trim();
                    List<String> fields = fieldText.isEmpty() ? Collections.emptyList() : List.of(fieldText.split("\\s*,\\s*"));
                    for (DynamicObject statement : statements) {
                        if (used.contains(statement)) {
                            continue;
                        }
                        for (DynamicObject journal : journals) {
                            if (!used.contains(journal) && isMatch(statement, journal, fields)) {
                                used.add(statement);
                                used.add(journal);
                                result.getCompareResults().add(new CompareResult(entry.getPkValue(),
                                        Collections.<Object>singleton(statement.getString("id")), Collections.<Object>singleton(journal.getString("id"))));
                                break;
                            }
                        }
                    }
                }
                results.add(result);
            }
        }
        return results;
    }

    private static List<DynamicObject> lines(String entity, String dateField, Map<String, Object> map, Date begin, Date end) {
        QFilter filter = new QFilter("org", "=", map.get("org")).and("accountbank", "=", map.get("accountbank"))
                .and("currency", "=", map.get("currency")).and("ischeck", "!=", "1").and("isvalid", "!=", "0");
        if (begin != null) {
            filter.and(dateField, ">=", DateUtils.getDataFormat(begin, true));
        }
        if (end != null) {
            filter.and(dateField, "<=", DateUtils.getDataFormat(end, false));
        }
        return new ArrayList<>(QueryServiceHelper.query(entity, LINE_FIELDS.replace("bizdate", dateField + " bizdate"),
                filter.toArray(), dateField + ",id"));
    }

    private static boolean isMatch(DynamicObject statement, DynamicObject journal, List<String> fields) {
        if (statement.getBigDecimal("debitamount").compareTo(journal.getBigDecimal("creditamount")) != 0
                || statement.getBigDecimal("creditamount").compareTo(journal.getBigDecimal("debitamount")) != 0
                || (statement.getBigDecimal("debitamount").signum() == 0 && statement.getBigDecimal("creditamount").signum() == 0)) {
            return false;
        }
        for (String field : fields) {
            boolean same = "date".equals(field) ? DateUtils.isSameDay(statement.getDate("bizdate"), journal.getDate("bizdate"))
                    : statement.getString(field).equals(journal.getString(field));
            if (!same) {
                return false;
            }
        }
        return true;
    }
}
