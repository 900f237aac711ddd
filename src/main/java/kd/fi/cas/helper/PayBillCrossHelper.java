/*
 * Internal (in-house financial) accounts and cross-border payee data of payment bills. A bank
 * account (bd_accountbanks) is internal when its bank (bd_finorginfo) is of the in-house financial
 * organization type (finorgtype.type "1", a settlement center or finance company).
 */
package kd.fi.cas.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PayBillCrossHelper {

    private static final String INNER_FIN_ORG_TYPE = "1";

    /** The referenced object with the property, read from the store when the reference lacks it. */
    private static DynamicObject withProp(DynamicObject ref, String entity, String prop) {
        if (ref == null || ref.containsProperty(prop)) {
            return ref;
        }
        return BusinessDataServiceHelper.loadSingle(ref.getPkValue(), entity);
    }

    private static boolean isInnerBank(DynamicObject account) {
        DynamicObject bank = withProp(account == null ? null : account.getDynamicObject("bank"), "bd_finorginfo", "finorgtype");
        DynamicObject finOrgType = withProp(bank == null ? null : bank.getDynamicObject("finorgtype"), "bd_finorgtype", "type");
        return finOrgType != null && INNER_FIN_ORG_TYPE.equals(finOrgType.getString("type"));
    }

    public static boolean isIfmBankAcc(DynamicObject account) {
        return account != null && isInnerBank(withProp(account, AccountBankHelper.ACCOUNT_ENTITY, "bank"));
    }

    /** The account, given as an object or an id, is internal. */
    public static boolean isInnerAcct(Object account) {
        if (account instanceof DynamicObject) {
            return isIfmBankAcc((DynamicObject) account);
        }
        long id = DynamicObjectHelper.toId(account);
        return id != 0 && isInnerBank(BusinessDataServiceHelper.loadSingle(id, AccountBankHelper.ACCOUNT_ENTITY));
    }

    /** The internal accounts among the given account ids. */
    public static Set<Long> getIfmAccIds(Collection<?> accountIds) {
        Set<Long> ids = new HashSet<>();
        if (accountIds == null || accountIds.isEmpty()) {
            return ids;
        }
        for (DynamicObject account : BusinessDataServiceHelper.load(AccountBankHelper.ACCOUNT_ENTITY, "id,bank",
                new QFilter[]{new QFilter("id", "in", accountIds)})) {
            if (isInnerBank(account)) {
                ids.add(DynamicObjectHelper.toId(account.getPkValue()));
            }
        }
        return ids;
    }

    /** For each bill (by id), whether the account in its property accountProp is internal. */
    public static Map<Long, Boolean> batchIsIfmAcc(List<DynamicObject> bills, String accountProp) {
        Set<Long> accountIds = new HashSet<>();
        bills.forEach(bill -> accountIds.add(DynamicObjectHelper.getPk(bill, accountProp)));
        Set<Long> inner = getIfmAccIds(accountIds);
        Map<Long, Boolean> result = new HashMap<>();
        for (DynamicObject bill : bills) {
            result.put(bill.getLong("id"), inner.contains(DynamicObjectHelper.getPk(bill, accountProp)));
        }
        return result;
    }

    /** Fills the empty English payee name (payeeenname) of each bill with its payee name (payeename). */
    public static void updatePayeeEnNameIfEmpty(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            if (bill.getString("payeeenname").trim().isEmpty()) {
                bill.set("payeeenname", bill.getString("payeename"));
            }
        }
    }
}
