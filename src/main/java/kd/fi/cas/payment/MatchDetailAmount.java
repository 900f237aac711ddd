/*
 * Amounts of a payment confirmed against a bank flow: the amount actually paid, the agreed exchange
 * rate, the pay date and the bank fee. Built with its Builder.
 */
package kd.fi.cas.payment;

import java.math.BigDecimal;
import java.util.Date;

public class MatchDetailAmount {

    /**
     * The fields are final and set only through the Builder, so a built instance never changes
     * which values it refers to.
     */
    private final BigDecimal payAmt;
    private final BigDecimal agreedRate;
    private final Date payDate;
    private final BigDecimal fee;

    /**
     * Private, so build is the only way to create an instance. It takes the builder's values at
     * that moment, and later setter calls on the builder leave it unchanged.
     */
    private MatchDetailAmount(Builder builder) {
        this.payAmt = builder.payAmt;
        this.agreedRate = builder.agreedRate;
        this.payDate = builder.payDate;
        this.fee = builder.fee;
    }

    public BigDecimal getPayAmt() {
        return payAmt;
    }

    public BigDecimal getAgreedRate() {
        return agreedRate;
    }

    public Date getPayDate() {
        return payDate;
    }

    public BigDecimal getFee() {
        return fee;
    }

    /**
     * A value that is never set stays null. For example, new
     * Builder().setPayAmt(a).setFee(f).build() gives a null agreed rate and pay date.
     */
    public static class Builder {

        private BigDecimal payAmt;
        private BigDecimal agreedRate;
        private Date payDate;
        private BigDecimal fee;

        /**
         * Each setter returns the builder itself, so calls can be chained.
         */
        public Builder setPayAmt(BigDecimal payAmt) {
            this.payAmt = payAmt;
            return this;
        }

        public Builder setAgreedRate(BigDecimal agreedRate) {
            this.agreedRate = agreedRate;
            return this;
        }

        public Builder setPayDate(Date payDate) {
            this.payDate = payDate;
            return this;
        }

        public Builder setFee(BigDecimal fee) {
            this.fee = fee;
            return this;
        }

        /**
         * Each call creates a new instance, so one builder can produce several of them.
         */
        public MatchDetailAmount build() {
            return new MatchDetailAmount(this);
        }
    }
}
