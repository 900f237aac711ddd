/*
 * Debit and credit totals of the journal lines of one account and currency.
 */
package kd.fi.cas.info;

import java.math.BigDecimal;

public class AccountAmount {

    /**
     * Account and currency stay null until set.
     */
    private Long account;
    private Long currency;
    /**
     * Both totals start at zero so amounts can be added to them at once; passing null to a setter
     * replaces that zero with null.
     */
    private BigDecimal debitAmount = BigDecimal.ZERO;
    private BigDecimal creditAmount = BigDecimal.ZERO;

    public Long getAccount() {
        return account;
    }

    public void setAccount(Long account) {
        this.account = account;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public BigDecimal getDebitAmount() {
        return debitAmount;
    }

    public void setDebitAmount(BigDecimal debitAmount) {
        this.debitAmount = debitAmount;
    }

    public BigDecimal getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(BigDecimal creditAmount) {
        this.creditAmount = creditAmount;
    }
}
