/*
 * Bank accounts (bd_accountbanks) as the cashier bills use them. An account carries its number
 * (bankaccountnumber), status (acctstatus: normal, freeze, closing, changing, closed), managing
 * org (openorg; company when no openorg is set), owning org (company), the orgs it is shared with
 * for viewing (entry transfervieworgentry.transfervieworg), its currencies (multi-select
 * "currency", rows holding fbasedataid) and the settlement types it is limited to (multi-select
 * "settlementtype"; none means any). The orgs with authority over an account are its managing org,
 * its owning org and the view orgs; only the managing and owning orgs may use it for payments.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BankAcctStatusEnum;

public class AccountBankHelper {

    public static final String ACCOUNT_ENTITY = "bd_accountbanks";

    public static DynamicObject getAccountBankById(Long accountId) {
        return accountId == null || accountId == 0 ? null : BusinessDataServiceHelper.loadSingle(accountId, ACCOUNT_ENTITY);
    }

    public static DynamicObject getAccountByNumber(String number) {
        if (CasHelper.isEmpty(number)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ACCOUNT_ENTITY, "*",
                new QFilter[]{new QFilter("bankaccountnumber", "=", number.trim())});
    }

    public static DynamicObject[] getAccountByNumbers(Collection<String> numbers) {
        if (numbers == null || numbers.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ACCOUNT_ENTITY, "*",
                new QFilter[]{new QFilter("bankaccountnumber", "in", numbers)});
    }

    private static Map<Long, DynamicObject> accounts(Collection<Long> ids) {
        Map<Long, DynamicObject> accounts = new HashMap<>();
        if (ids != null && !ids.isEmpty()) {
            for (DynamicObject account : BusinessDataServiceHelper.load(ACCOUNT_ENTITY, "*",
                    new QFilter[]{new QFilter("id", "in", ids)})) {
                accounts.put(DynamicObjectHelper.toId(account.getPkValue()), account);
            }
        }
        return accounts;
    }

    public static boolean isClosed(long accountId) {
        DynamicObject account = getAccountBankById(accountId);
        return isClosed(account);
    }

    public static Map<Long, Boolean> isBatchClosed(Set<Long> accountIds) {
        Map<Long, DynamicObject> accounts = accounts(accountIds);
        Map<Long, Boolean> closed = new HashMap<>();
        for (Long id : accountIds) {
            DynamicObject account = accounts.get(id);
            closed.put(id, isClosed(account));
        }
        return closed;
    }

    /** The currency ids of each account of the entity (bank or cash account), keyed by account pk. */
    public static Map<Object, List<Long>> getBatchCurrencyPks(String entity, List<Long> accountIds) {
        Map<Object, List<Long>> currencies = new HashMap<>();
        if (accountIds == null || accountIds.isEmpty()) {
            return currencies;
        }
        for (DynamicObject account : BusinessDataServiceHelper.load(entity, "id,currency",
                new QFilter[]{new QFilter("id", "in", accountIds)})) {
            currencies.put(account.getPkValue(), new ArrayList<>(multiIds(account, "currency")));
        }
        return currencies;
    }

    /** Ids held by a multi-select base-data property (or by a single reference). */
    private static Set<Long> multiIds(DynamicObject obj, String prop) {
        Set<Long> ids = new LinkedHashSet<>();
        Object value = obj.get(prop);
        if (value instanceof DynamicObject) {
            ids.add(DynamicObjectHelper.toId(((DynamicObject) value).getPkValue()));
        } else if (value instanceof Collection) {
            for (Object row : (Collection<?>) value) {
                DynamicObject item = (DynamicObject) row;
                long id = item.getDynamicObject("fbasedataid") != null ? DynamicObjectHelper.getPk(item, "fbasedataid")
                        : item.getLong("fbasedataid_id");
                if (id != 0) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /** The settlement type ids each account is limited to; an account without a limit maps to an empty set. */
    public static Map<Long, Set<Long>> queryAcctBankSettTypesMap(Set<Long> accountIds) {
        Map<Long, Set<Long>> result = new HashMap<>();
        accounts(accountIds).forEach((id, account) -> result.put(id, multiIds(account, "settlementtype")));
        return result;
    }

    private static long managingOrg(DynamicObject account) {
        long openOrg = DynamicObjectHelper.getPk(account, "openorg");
        return openOrg != 0 ? openOrg : DynamicObjectHelper.getPk(account, "company");
    }

    private static Set<Long> useOrgs(DynamicObject account) {
        Set<Long> orgs = new LinkedHashSet<>();
        orgs.add(managingOrg(account));
        orgs.add(DynamicObjectHelper.getPk(account, "company"));
        orgs.remove(0L);
        return orgs;
    }

    /** The orgs with authority over each account (managing, owning and view orgs), keyed by account id. */
    public static Map<Long, Set<Long>> getUserAuthorityOrgsByAccIds(Set<Long> accountIds) {
        Map<Long, Set<Long>> result = new LinkedHashMap<>();
        accounts(accountIds).forEach((id, account) -> {
            Set<Long> orgs = useOrgs(account);
            for (DynamicObject row : account.getDynamicObjectCollection("transfervieworgentry")) {
                long viewOrg = DynamicObjectHelper.getPk(row, "transfervieworg");
                if (viewOrg != 0) {
                    orgs.add(viewOrg);
                }
            }
            result.put(id, orgs);
        });
        return result;
    }

    /** Whether the org manages the account. */
    public static boolean isAuthorityAccount(DynamicObject account, DynamicObject org) {
        if (account == null || org == null) {
            return false;
        }
        DynamicObject stored = getAccountBankById(DynamicObjectHelper.toId(account.getPkValue()));
        return managingOrg(stored == null ? account : stored) == DynamicObjectHelper.toId(org.getPkValue());
    }

    /** Whether the org may use the account and the account is in one of the given statuses. */
    public static boolean canUseAccount(Long orgId, Long accountId, Set<String> statuses) {
        DynamicObject account = getAccountBankById(accountId);
        return account != null && orgId != null && useOrgs(account).contains(orgId)
                && (statuses == null || statuses.contains(account.getString("acctstatus")));
    }

    private static boolean canUse(DynamicObject account, long orgId) {
        return account != null && useOrgs(account).contains(orgId) && !isClosed(account);
    }

    private static boolean isClosed(DynamicObject account) {
        return account != null && BankAcctStatusEnum.CLOSED.getValue().equals(account.getString("acctstatus"));
    }

    /**
     * Checks that each org may use each of its accounts (and that they are not closed); gives one
     * line per refused pair, or "" when all may be used.
     */
    public static String batchCanUseAccount(Map<Long, Set<Long>> orgAccountIds) {
        Set<Long> allIds = new HashSet<>();
        orgAccountIds.values().forEach(allIds::addAll);
        Map<Long, DynamicObject> accounts = accounts(allIds);
        List<String> messages = new ArrayList<>();
        orgAccountIds.forEach((orgId, accountIds) -> {
            for (Long accountId : accountIds) {
                DynamicObject account = accounts.get(accountId);
                if (!canUse(account, orgId)) {
                    DynamicObject org = OrgHelper.getOrgById(orgId);
                    messages.add(String.format(ResManager.loadKDString("组织“%1$s”无权使用银行账户%2$s。",
                            "AccountBankHelper_0", "fi-cas-business"),
                            org == null ? String.valueOf(orgId) : CasHelper.getLocalValue(org, "name"),
                            account == null ? String.valueOf(accountId) : account.getString("bankaccountnumber")));
                }
            }
        });
        return String.join("\r\n", messages);
    }

    /** For each bill, whether its org may use its payer bank account (payeracctbank). */
    public static Map<DynamicObject, Boolean> batchCanUseAccountMap(List<DynamicObject> bills) {
        Set<Long> ids = new HashSet<>();
        bills.forEach(bill -> ids.add(DynamicObjectHelper.getPk(bill, "payeracctbank")));
        Map<Long, DynamicObject> accounts = accounts(ids);
        Map<DynamicObject, Boolean> result = new HashMap<>();
        for (DynamicObject bill : bills) {
            result.put(bill, canUse(accounts.get(DynamicObjectHelper.getPk(bill, "payeracctbank")),
                    DynamicObjectHelper.getPk(bill, "org")));
        }
        return result;
    }
}
