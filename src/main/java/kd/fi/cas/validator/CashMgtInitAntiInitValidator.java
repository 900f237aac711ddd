/*
 * Runs in two passes over the batch. The first collects the org ids and reads, in a single query,
 * which of those orgs have a finished reconciliation init. The second tests each record against
 * that set, so the number of queries does not grow with the batch.
 */
package kd.fi.cas.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Anti-initialization check of cash management init records (cas_cashmgtinit): the record must
 * have finished initialization, and the org must not have a finished reconciliation init
 * (cas_rec_init), whose opening balances rest on the cash management init.
 */
public class CashMgtInitAntiInitValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> orgIds = new HashSet<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject org = dataEntity.getDataEntity().getDynamicObject("org");
            if (org != null) {
                orgIds.add(org.getLong("id"));
            }
        }
        Set<Long> recInitOrgIds = new HashSet<>(orgIds.size());
        // The query runs only when some record has an org, so an empty in-list is never sent.
        if (!orgIds.isEmpty()) {
            QueryServiceHelper.query("cas_rec_init", "org.id orgid",
                    new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("isfinishinit", "=", "1")})
                    .forEach(row -> recInitOrgIds.add(row.getLong("orgid")));
        }
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject cashMgtInit = dataEntity.getDataEntity();
            DynamicObject org = cashMgtInit.getDynamicObject("org");
            // A record without an org still gets its message, with an empty name, but it can never
            // match the reconciliation set.
            String orgName = org == null ? "" : org.getString("name");
            // The two checks exclude each other: an unfinished record gets only the first message,
            // and the reconciliation check applies only to finished ones.
            if (!cashMgtInit.getBoolean("isfinishinit")) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("组织“%s”未结束初始化，无需反初始化。",
                        "CashMgtInitAntiInitValidator_0", "fi-cas-opplugin"), orgName));
            } else if (org != null && recInitOrgIds.contains(org.getLong("id"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("组织“%s”已结束对账初始化，请先反初始化对账。",
                        "CashMgtInitAntiInitValidator_1", "fi-cas-opplugin"), orgName));
            }
        }
    }
}
