/*
 * One performance measurement of a cash-management step: the form and operation it belongs to,
 * the business date, the time spent and the number of records handled. Built with builder().
 */
package kd.fi.cas.helper.monitor;

import java.util.Date;

public class CasMonitorMetrics {

    /**
     * These fields have no setters; only the nested Builder writes them, which Java allows because
     * it is a member class.
     */
    private String formId;
    private String operation;
    private String number;
    private Date bizDate;
    /**
     * costTime and dataCount stay 0 when the builder never sets them, while the four object fields
     * stay null.
     */
    private long costTime;
    private long dataCount;

    public static Builder builder() {
        return new Builder();
    }

    public String getFormId() {
        return formId;
    }

    public String getOperation() {
        return operation;
    }

    public String getNumber() {
        return number;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public long getCostTime() {
        return costTime;
    }

    public long getDataCount() {
        return dataCount;
    }

    @Override
    public String toString() {
        // CasMetricsHelper.collect logs this text, so a field never set shows as "null", for
        // example "formId=null, costTime=0".
        return "formId=" + formId + ", operation=" + operation + ", number=" + number + ", bizDate=" + bizDate
                + ", costTime=" + costTime + ", dataCount=" + dataCount;
    }

    public static class Builder {
        /**
         * Each builder wraps one instance from its creation, and every setter writes straight into
         * it.
         */
        private final CasMonitorMetrics metrics = new CasMonitorMetrics();

        public Builder formId(String formId) {
            metrics.formId = formId;
            return this;
        }

        public Builder operation(String operation) {
            metrics.operation = operation;
            return this;
        }

        public Builder number(String number) {
            metrics.number = number;
            return this;
        }

        public Builder bizDate(Date bizDate) {
            metrics.bizDate = bizDate;
            return this;
        }

        public Builder costTime(long costTime) {
            metrics.costTime = costTime;
            return this;
        }

        public Builder dataCount(long dataCount) {
            metrics.dataCount = dataCount;
            return this;
        }

        /**
         * The same wrapped instance comes back each time, not a copy, so two build calls give one
         * object and a setter called after build changes the object already handed out.
         */
        public CasMonitorMetrics build() {
            return metrics;
        }
    }
}
