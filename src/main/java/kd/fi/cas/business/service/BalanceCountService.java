/*
 * Balances of a bank account for reconciliation: the journal (book) balance from the valid bank
 * journal lines, the bank balance from the latest bank statement line, and the opening balances
 * entered at cashier initialization.
 */
package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.DateUtils;

public class BalanceCountService {

    /**
     * Sum of debit minus credit of the account's valid bank journal lines in that currency booked
     * up to the end of the given day; opening (period 0) lines are not counted.
     */
    public BigDecimal getJournalBalanceByAccount(Long accountBankId, Long currencyId, Date date) {
        QFilter filter = new QFilter("accountbank", "=", accountBankId).and("currency", "=", currencyId)
                .and("isvalid", "=", "1").and("period", "!=", 0L)
                .and("bookdate", "<=", DateUtils.getDataFormat(date, false));
        BigDecimal balance = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query("cas_bankjournal", "debitamount,creditamount", filter.toArray())) {
            balance = balance.add(row.getBigDecimal("debitamount")).subtract(row.getBigDecimal("creditamount"));
        }
        return balance;
    }

    /**
     * The balance the bank reports: balanceamt of the org's latest valid bank statement line of the
     * account and currency dated up to the end of the given day, 0 when there is none.
     */
    public BigDecimal getStatmBalance(Long orgId, Long accountBankId, Long currencyId, Date date) {
        QFilter filter = new QFilter("org", "=", orgId).and("accountbank", "=", accountBankId)
                .and("currency", "=", currencyId).and("isvalid", "=", "1")
                .and("bizdate", "<=", DateUtils.getDataFormat(date, false));
        DynamicObjectCollection rows = QueryServiceHelper.query("cas_bankstatement", "id,bizdate,balanceamt",
                filter.toArray(), "bizdate desc,id desc", 1);
        return rows.isEmpty() ? BigDecimal.ZERO : rows.get(0).getBigDecimal("balanceamt");
    }

    /**
     * Opening balances of the account entered at the org's cashier initialization (cas_cashmgtinit,
     * entry entrybank): "journal" is the journal opening balance, 0 when none was entered.
     */
    public Map<String, BigDecimal> getInitBalance(Long orgId, Long accountBankId, Long currencyId) {
        QFilter filter = new QFilter("org", "=", orgId).and("entrybank.bank_accountbank", "=", accountBankId)
                .and("entrybank.bank_currency", "=", currencyId);
        BigDecimal journal = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query("cas_cashmgtinit",
                "entrybank.bank_accountbank accountbank,entrybank.bank_currency currency,entrybank.bank_journalbalance journalbalance", filter.toArray())) {
            journal = journal.add(row.getBigDecimal("journalbalance"));
        }
        Map<String, BigDecimal> balances = new HashMap<>(2);
        balances.put("journal", journal);
        return balances;
    }
}
