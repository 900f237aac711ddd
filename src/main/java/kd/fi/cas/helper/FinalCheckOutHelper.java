package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Rules of the period-end close (cas_finalcheckout) about bank reconciliation.
 */
public class FinalCheckOutHelper {

    /** System parameter: the close check item "bank reconciliation balanced" is in force. */
    public static final String BALANCE_CHECK_ITEM = "checkbalanceadjust";

    private static final FinalCheckOutHelper INSTANCE = new FinalCheckOutHelper();

    public static FinalCheckOutHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the close of the record's org and period needs a balance adjustment: the org enabled
     * bank reconciliation (cas_rec_edc) in that period or before.
     */
    public Boolean toCreateBalanceAdjust(DynamicObject finalCheckout, boolean isClosePeriod) {
        DynamicObject recEdc = QueryServiceHelper.queryOne("cas_rec_edc", "id,recperiod",
                new QFilter[]{new QFilter("org", "=", finalCheckout.getDynamicObject("org").getLong("id"))});
        if (recEdc == null) {
            return Boolean.FALSE;
        }
        DynamicObject recPeriod = PeriodHelper.getPeriodById(recEdc.getLong("recperiod"));
        DynamicObject period = finalCheckout.getDynamicObject("period");
        return period == null || recPeriod == null || !PeriodHelper.before(period, recPeriod);
    }

    /** Whether the record's org finished its reconciliation init (cas_rec_init). */
    public boolean isFinishInit(DynamicObject finalCheckout, boolean isClosePeriod) {
        return QueryServiceHelper.exists("cas_rec_init", new QFilter[]{
                new QFilter("org", "=", finalCheckout.getDynamicObject("org").getLong("id")),
                new QFilter("isfinishinit", "=", "1")});
    }

    /** Whether the org's close check item on bank reconciliation balance is in force. */
    public boolean checkItemIsEffective(long orgId) {
        return SystemParameterHelper.getParameterBoolean(orgId, BALANCE_CHECK_ITEM);
    }
}
