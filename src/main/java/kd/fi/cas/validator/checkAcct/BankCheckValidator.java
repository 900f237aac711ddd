/*
 * Checks before automatic bank reconciliation that each selected record names its org, bank
 * account and currency, and that the org has finished cashier initialization.
 */
package kd.fi.cas.validator.checkAcct;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * Collects the org of every record and reads their cashier status in one call before checking each
 * record. A record missing its org, bank account or currency gets only the missing-field message.
 * Any other record must have a status entry for its org with isfinishinit set.
 */
public class BankCheckValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> orgIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            orgIds.add(DynamicObject.toLong(dataEntity.getDataEntity().get("org")));
        }
        // The result is keyed by the org id as a string, which is why the lookup below converts
        // orgId with String.valueOf.
        Map<String, DynamicObject> casInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            long orgId = DynamicObject.toLong(data.get("org"));
            // An id of 0 counts as not filled in.
            if (orgId == 0L || DynamicObject.toLong(data.get("accountbank")) == 0L || DynamicObject.toLong(data.get("currency")) == 0L) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请选择要对账的组织、银行账户和币别。",
                        "BankCheckValidator_0", "fi-cas-opplugin"));
                // Without an org there is no status to look up, so the initialization check is
                // skipped.
                continue;
            }
            // A null map is treated the same as an org with no status entry.
            DynamicObject casInit = casInitMap == null ? null : casInitMap.get(String.valueOf(orgId));
            if (casInit == null || !casInit.getBoolean("isfinishinit")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("组织未结束出纳初始化，不能对账。",
                        "BankCheckValidator_1", "fi-cas-opplugin"));
            }
        }
    }
}
