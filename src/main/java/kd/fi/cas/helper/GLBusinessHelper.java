package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Linked closing of cash management with the general ledger: when the org's parameter is on, the
 * cashier and the ledger (gl_accountbook of the org, its current period curperiod) move period by
 * period together.
 */
public class GLBusinessHelper {

    /** System parameter: cash management closes in step with the general ledger. */
    public static final String CHECK_WITH_GL = "checkwithgl";

    public static boolean isCheckWithGl(long orgId) {
        return SystemParameterHelper.getParameterBoolean(orgId, CHECK_WITH_GL);
    }

    /**
     * Checks the cashier's period against the ledger's current period and throws when they are
     * out of step: a close (isAnti false) needs the ledger to have reached the period; an
     * anti-close needs the ledger not to have closed it. An org without a ledger passes.
     */
    public static void checkWithGL(long orgId, long periodId, Boolean isAnti) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id,curperiod",
                new QFilter[]{new QFilter("org", "=", orgId)});
        DynamicObject period = PeriodHelper.getPeriodById(periodId);
        DynamicObject glPeriod = book == null ? null : PeriodHelper.getPeriodById(book.getLong("curperiod"));
        if (period == null || glPeriod == null) {
            return;
        }
        if (Boolean.TRUE.equals(isAnti) && PeriodHelper.before(period, glPeriod)) {
            throw new KDBizException(String.format(ResManager.loadKDString("总账已结账期间“%s”，现金管理不能反结账。",
                    "GLBusinessHelper_0", "fi-cas-business"), period.getString("name")));
        }
        if (!Boolean.TRUE.equals(isAnti) && PeriodHelper.before(glPeriod, period)) {
            throw new KDBizException(String.format(ResManager.loadKDString("总账当前期间“%1$s”早于结账期间“%2$s”，请先完成总账结账。",
                    "GLBusinessHelper_1", "fi-cas-business"), glPeriod.getString("name"), period.getString("name")));
        }
    }
}
