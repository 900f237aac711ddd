/*
 * Checks before generating bank balance adjustment tables that each record names its org, bank
 * account, currency and end date, and that the org has a cashier initialization with a start
 * period, from which the table's date range begins.
 */
package kd.fi.cas.validator.checkAcct;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.InitCashHelper;

public class BalanceadjustValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> orgIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            orgIds.add(DynamicObject.toLong(dataEntity.getDataEntity().get("org")));
        }
        Map<Long, DynamicObject> orgInit = InitCashHelper.getCashInitByOrgs(orgIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            long orgId = DynamicObject.toLong(data.get("org"));
            if (orgId == 0L || DynamicObject.toLong(data.get("accountbank")) == 0L
                    || DynamicObject.toLong(data.get("currency")) == 0L || data.getDate("enddate") == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写组织、银行账户、币别和结束日期。",
                        "BalanceadjustValidator_0", "fi-cas-opplugin"));
                continue;
            }
            DynamicObject init = orgInit.get(orgId);
            if (init == null || init.getDynamicObject("startperiod") == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("组织未进行出纳初始化或未设置启用期间。",
                        "BalanceadjustValidator_1", "fi-cas-opplugin"));
            }
        }
    }
}
