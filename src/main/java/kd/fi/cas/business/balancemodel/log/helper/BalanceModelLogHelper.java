package kd.fi.cas.business.balancemodel.log.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;

/**
 * Balance model log (cas_balancemodellog): one row per bill whose balances were changed, with the
 * bill, its org, the kind of change, the user and the time.
 */
public class BalanceModelLogHelper {

    public static void doBalanceModelLog(DynamicObject[] bills, OperateType operateType) {
        if (bills == null || bills.length == 0) {
            return;
        }
        DynamicObject[] logs = new DynamicObject[bills.length];
        for (int i = 0; i < bills.length; i++) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cas_balancemodellog");
            log.set("entitytype", bills[i].getDataEntityType().getName());
            log.set("billid", bills[i].getPkValue());
            log.set("org", bills[i].get("org"));
            log.set("operatetype", operateType.name());
            log.set("operator", RequestContext.get().getCurrUserId());
            log.set("operatetime", new Date());
            logs[i] = log;
        }
        SaveServiceHelper.save(logs);
    }
}
