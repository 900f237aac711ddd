/*
 * Stand-in for the host platform SDK: extension point that may let a balance adjustment skip its
 * period check.
 */
package kd.sdk.fi.cas.extpoint.balanceadjust;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBalanceAdjustPeriodCheckExt {

    Boolean isSkipPeriodCheck(DynamicObject balanceAdjust);
}
