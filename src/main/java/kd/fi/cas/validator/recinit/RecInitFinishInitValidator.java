/*
 * Each record is judged on its own: a record already finished gets one error naming its org and no
 * further checks, while an unfinished one gets a separate error for every bank entry that does not
 * balance, so a single record can collect several messages.
 */
package kd.fi.cas.validator.recinit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Finish check of reconciliation init records (cas_rec_init): a record must not be finished yet,
 * and on every bank entry the adjusted journal balance must equal the adjusted statement balance.
 */
public class RecInitFinishInitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject recInit = dataEntity.getDataEntity();
            DynamicObject org = recInit.getDynamicObject("org");
            // The continue skips the bank entries, so a finished record never also reports balance
            // errors; a missing org shows as an empty name.
            if (recInit.getBoolean("isfinishinit")) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("组织“%s”已完成对账初始化。",
                        "RecInitFinishInitValidator_0", "fi-cas-opplugin"), org == null ? "" : org.getString("name")));
                continue;
            }
            DynamicObjectCollection entryBanks = recInit.getDynamicObjectCollection("entrybank");
            for (int i = 0; i < entryBanks.size(); i++) {
                DynamicObject entry = entryBanks.get(i);
                // compareTo ignores scale, so 100.0 and 100.00 count as equal, which equals would
                // reject.
                if (entry.getBigDecimal("bank_journalbalanceadj").compareTo(entry.getBigDecimal("bank_statementbalanceadj")) != 0) {
                    DynamicObject account = entry.getDynamicObject("bank_accountbank");
                    // The row is one-based (the first entry is reported as row 1), and an entry
                    // without an account shows an empty account number.
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("银行账户第%1$s行“%2$s”调整后的日记账余额与对账单余额不相等，不能完成初始化。",
                            "RecInitFinishInitValidator_1", "fi-cas-opplugin"), i + 1,
                            account == null ? "" : account.getString("bankaccountnumber")));
                }
            }
        }
    }
}
