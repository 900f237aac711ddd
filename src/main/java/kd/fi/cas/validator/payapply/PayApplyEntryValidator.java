/*
 * Application rows (cas_payapplyentry) of payment applications: a bill needs at least one, and
 * each row its payee type (e_payeetype).
 */
package kd.fi.cas.validator.payapply;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.util.EmptyUtil;

/**
 * Checks each application bill on its own. A bill with no application rows gets only that message.
 * Otherwise one message lists every row that lacks e_payeetype.
 */
public class PayApplyEntryValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObjectCollection rows = dataEntity.getDataEntity().getDynamicObjectCollection("cas_payapplyentry");
            if (rows.isEmpty()) {
                // continue skips the per-row check, since there are no rows to list.
                addErrorMessage(dataEntity, ResManager.loadKDString("申请明细不能为空。",
                        "PayApplyEntryValidator_0", "fi-cas-opplugin"));
                continue;
            }
            // Numbers are collected 1-based so all the failing rows share one message, for example
            // "2,5".
            List<String> noType = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                if (EmptyUtil.isEmpty(rows.get(i).getString("e_payeetype"))) {
                    noType.add(String.valueOf(i + 1));
                }
            }
            if (!noType.isEmpty()) {
                // The numbers are joined with commas into the one %s.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("申请明细第%s行：收款人类型不能为空。",
                        "PayApplyEntryValidator_1", "fi-cas-opplugin"), String.join(",", noType)));
            }
        }
    }
}
