/*
 * Check of the cash account (accountcash, a cas_accountcash) an agent pay bill pays from: it must
 * be one of the bill's org (its "org") and not closed (its "isclosed"). The stored accounts are read
 * in one query; an account not found in the store is not checked.
 */
package kd.fi.cas.validator.agent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AgentAccountCashValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> cashIds = new HashSet<>();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            if (dataEntity.getDataEntity().getDynamicObject("accountcash") != null) {
                cashIds.add(dataEntity.getDataEntity().getLong("accountcash.id"));
            }
        }
        if (cashIds.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> accounts = new HashMap<>();
        QueryServiceHelper.query("cas_accountcash", "id,number,org.id,isclosed", new QFilter[]{new QFilter("id", "in", cashIds)})
                .forEach(row -> accounts.put(row.getLong("id"), row));
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObject account = info.getDynamicObject("accountcash") == null ? null : accounts.get(info.getLong("accountcash.id"));
            if (account == null) {
                continue;
            }
            if (account.getLong("org.id") != 0L && account.getLong("org.id") != info.getLong("org.id")) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("现金账户%s不属于单据的组织。",
                        "AgentAccountCashValidator_0", "fi-cas-opplugin"), account.getString("number")));
            }
            if (account.getBoolean("isclosed")) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("现金账户%s已销户。",
                        "AgentAccountCashValidator_1", "fi-cas-opplugin"), account.getString("number")));
            }
        }
    }
}
