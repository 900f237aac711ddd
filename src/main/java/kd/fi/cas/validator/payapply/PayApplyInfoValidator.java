/*
 * Payment rows (cas_payinfo) of payment applications: each must belong to an application row of
 * the bill (entry_applyid), whose payee it pays.
 */
package kd.fi.cas.validator.payapply;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * For each bill, gathers the ids of its own application rows and checks that every payment row's
 * entry_applyid is one of them. All failing payment rows go into one message. A bill with no
 * payment rows passes. A bill with no application rows fails for every payment row.
 */
public class PayApplyInfoValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Only this bill's application rows count, so a payment row linked to a row of another
            // bill is reported.
            Set<Long> applyIds = bill.getDynamicObjectCollection("cas_payapplyentry").stream()
                    .map(r -> r.getLong("id")).collect(Collectors.toSet());
            DynamicObjectCollection infos = bill.getDynamicObjectCollection("cas_payinfo");
            // Holds 1-based row numbers; payment rows 1 and 4 unlinked give "1,4" in the message.
            List<String> unlinked = new ArrayList<>();
            for (int i = 0; i < infos.size(); i++) {
                if (!applyIds.contains(infos.get(i).getLong("entry_applyid"))) {
                    unlinked.add(String.valueOf(i + 1));
                }
            }
            if (!unlinked.isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("付款明细第%s行不属于任何申请明细。",
                        "PayApplyInfoValidator_0", "fi-cas-opplugin"), String.join(",", unlinked)));
            }
        }
    }
}
