/*
 * Payment applications (cas_payapplybill): the application rows (cas_payapplyentry) name a payee
 * (e_payeetype: the entity of e_payee, see AsstActTypeEnum; e_payeename), its account (e_payeeaccbank,
 * a bank account, or just its number e_payeeaccbanknum) and bank (e_payeebank); the payment rows
 * (cas_payinfo) split them for paying, each naming its application row in entry_applyid and
 * carrying the row's payee data under entry_ names.
 */
package kd.fi.cas.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.util.EmptyUtil;

public class PayApplyHelper {

    private static final String ENTRY = "cas_payapplyentry";

    /**
     * Application rows whose payee is to be found from the typed account number: payee type
     * company, no payee chosen, an account number typed but no account chosen.
     */
    public static final Predicate<DynamicObject> ENTRY_FILL_PAYEE_NAME_FILTER = row ->
            AsstActTypeEnum.COMPANY.getValue().equals(row.getString("e_payeetype"))
                    && EmptyUtil.isEmpty(row.get("e_payee")) && EmptyUtil.isEmpty(row.get("e_payeeaccbank"))
                    && EmptyUtil.isNoEmpty(row.getString("e_payeeaccbanknum"));

    private PayApplyHelper() {
    }

    /**
     * Fills the payee of the rows the filter takes with the one org that may use the account of the
     * typed number (none, or several: left empty), and the payee name of rows with a payee from it.
     */
    public static void fillPayeeBaseData(DynamicObject[] bills) {
        List<DynamicObject> rows = rows(bills);
        Map<String, List<DynamicObject>> accounts = accountsByNumber(rows.stream().filter(ENTRY_FILL_PAYEE_NAME_FILTER)
                .map(r -> r.getString("e_payeeaccbanknum")).collect(Collectors.toSet()));
        Map<Long, Set<Long>> orgs = authorityOrgs(accounts);
        for (DynamicObject row : rows) {
            if (ENTRY_FILL_PAYEE_NAME_FILTER.test(row)) {
                List<DynamicObject> found = accounts.get(row.getString("e_payeeaccbanknum"));
                Set<Long> accountOrgs = found == null || found.size() != 1 ? null : orgs.get(found.get(0).getLong("id"));
                if (accountOrgs != null && accountOrgs.size() == 1) {
                    row.set("e_payee", BusinessDataServiceHelper.loadSingleFromCache(accountOrgs.iterator().next(), "bos_org", "id,number,name"));
                }
            }
            DynamicObject payee = row.getDynamicObject("e_payee");
            if (payee != null && EmptyUtil.isEmpty(row.getString("e_payeename"))) {
                if (!payee.containsProperty("name") && EmptyUtil.isNoEmpty(row.getString("e_payeetype"))) {
                    payee = BusinessDataServiceHelper.loadSingleFromCache(payee.getPkValue(), row.getString("e_payeetype"), "id,name");
                }
                row.set("e_payeename", payee == null ? null : payee.getString("name"));
            }
        }
    }

    /**
     * Fills the account data of the rows: a chosen account gives its number and bank; a typed number
     * of a company payee is matched to the account of that number the payee may use.
     */
    public static void fillPayeeBankData(DynamicObject[] bills) {
        List<DynamicObject> rows = rows(bills);
        Map<String, List<DynamicObject>> accounts = accountsByNumber(rows.stream()
                .filter(r -> EmptyUtil.isEmpty(r.get("e_payeeaccbank")) && r.getDynamicObject("e_payee") != null
                        && AsstActTypeEnum.COMPANY.getValue().equals(r.getString("e_payeetype")))
                .map(r -> r.getString("e_payeeaccbanknum")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet()));
        Map<Long, Set<Long>> orgs = authorityOrgs(accounts);
        for (DynamicObject row : rows) {
            DynamicObject account = row.getDynamicObject("e_payeeaccbank");
            if (account == null && row.getDynamicObject("e_payee") != null) {
                long payeeId = row.getDynamicObject("e_payee").getLong("id");
                account = accounts.getOrDefault(row.getString("e_payeeaccbanknum"), Collections.emptyList()).stream()
                        .filter(a -> orgs.getOrDefault(a.getLong("id"), Collections.emptySet()).contains(payeeId))
                        .findFirst().orElse(null);
                row.set("e_payeeaccbank", account);
            }
            if (account == null) {
                continue;
            }
            if (!account.containsProperty("bankaccountnumber")) {
                account = BusinessDataServiceHelper.loadSingleFromCache(account.getPkValue(), AccountBankHelper.ACCOUNT_ENTITY,
                        "id,bankaccountnumber,bank");
            }
            if (account != null && EmptyUtil.isEmpty(row.getString("e_payeeaccbanknum"))) {
                row.set("e_payeeaccbanknum", account.getString("bankaccountnumber"));
            }
            if (account != null && row.getDynamicObject("e_payeebank") == null) {
                row.set("e_payeebank", account.getDynamicObject("bank.bebank"));
            }
        }
    }

    /** Copies the payee data of each payment row's application row (entry_applyid) onto it. */
    public static void fillPayee(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            Map<Long, DynamicObject> applyRows = new HashMap<>();
            bill.getDynamicObjectCollection(ENTRY).forEach(r -> applyRows.put(r.getLong("id"), r));
            for (DynamicObject info : bill.getDynamicObjectCollection("cas_payinfo")) {
                DynamicObject apply = applyRows.get(info.getLong("entry_applyid"));
                if (apply == null) {
                    continue;
                }
                DynamicObject payee = apply.getDynamicObject("e_payee");
                info.set("entry_payee", payee);
                info.set("entry_payeeid", payee == null ? 0L : payee.getLong("id"));
                for (String field : new String[]{"payeename", "payeeaccbanknum", "payeebank", "recinstitutioncode",
                        "recinstitutionname", "accountname"}) {
                    info.set("entry_" + field, apply.get("e_" + field));
                }
            }
        }
    }

    private static List<DynamicObject> rows(DynamicObject[] bills) {
        return Arrays.stream(bills).flatMap(b -> b.getDynamicObjectCollection(ENTRY).stream()).collect(Collectors.toList());
    }

    private static Map<String, List<DynamicObject>> accountsByNumber(Set<String> numbers) {
        if (numbers.isEmpty()) {
            return new HashMap<>();
        }
        return BusinessDataServiceHelper.loadFromCache(AccountBankHelper.ACCOUNT_ENTITY, "id,bankaccountnumber,bank,company,openorg",
                new QFilter[]{new QFilter("bankaccountnumber", "in", numbers)}).values().stream()
                .collect(Collectors.groupingBy(a -> a.getString("bankaccountnumber")));
    }

    private static Map<Long, Set<Long>> authorityOrgs(Map<String, List<DynamicObject>> accounts) {
        Set<Long> ids = accounts.values().stream().flatMap(List::stream).map(a -> a.getLong("id")).collect(Collectors.toSet());
        return ids.isEmpty() ? new HashMap<>() : AccountBankHelper.getUserAuthorityOrgsByAccIds(ids);
    }
}
