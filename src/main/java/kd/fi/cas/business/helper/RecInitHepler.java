package kd.fi.cas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reconciliation init records (cas_rec_init).
 */
public class RecInitHepler {

    /**
     * Reloads the record's bank entries from the stored record and replaces each entry's bank
     * account by the whole account (bd_accountbanks), so that later steps can read every field.
     */
    public static void reloadData(DynamicObject recInit) {
        DynamicObject[] stored = BusinessDataServiceHelper.load("cas_rec_init", "id,entrybank",
                new QFilter[]{new QFilter("id", "=", recInit.getPkValue())});
        if (stored.length > 0) {
            recInit.set("entrybank", stored[0].getDynamicObjectCollection("entrybank"));
        }
        DynamicObjectCollection entryBanks = recInit.getDynamicObjectCollection("entrybank");
        for (DynamicObject entry : entryBanks) {
            DynamicObject account = entry.getDynamicObject("bank_accountbank");
            if (account == null) {
                continue;
            }
            DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountbanks", "id,bankaccountnumber,name,openorg,company",
                    new QFilter[]{new QFilter("id", "=", account.getPkValue())});
            if (accounts.length > 0) {
                entry.set("bank_accountbank", accounts[0]);
            }
        }
    }
}
