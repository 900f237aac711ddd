/*
 * Submit check of payment bills: the payer bank account may not be frozen. The accounts of the
 * batch are loaded in one query.
 */
package kd.fi.cas.validator;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BankAcctStatusEnum;

/**
 * Refuses bills whose payer bank account is frozen. validate first gathers the payer account ids
 * of the whole batch. It then reads each account's number and status from bd_accountbanks in one
 * query and checks every bill against that map.
 */
public class AccountFreezeSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Bills with no payer account, or with account id 0, are dropped here. The set keeps each
        // id once, so an account shared by several bills is read once.
        Set<Long> accountIds = Arrays.stream(this.dataEntities).map(d -> d.getDataEntity().getDynamicObject("payeracctbank"))
                .filter(a -> a != null).map(a -> a.getLong("id")).filter(id -> id != 0L).collect(Collectors.toSet());
        // With no account id, no bill can be refused, so the query is skipped.
        if (accountIds.isEmpty()) {
            return;
        }
        // The map is keyed by account id. The merge function keeps the first row if an id comes
        // back twice; without it, toMap would throw.
        Map<Long, DynamicObject> accounts = QueryServiceHelper.query("bd_accountbanks", "id,bankaccountnumber,acctstatus",
                        new QFilter[]{new QFilter("id", "in", accountIds)}).stream()
                .collect(Collectors.toMap(a -> a.getLong("id"), Function.identity(), (a, b) -> a));
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payerAcct = dataEntity.getDataEntity().getDynamicObject("payeracctbank");
            // A bill without a payer account, or whose account the query did not return, gets a
            // null account and passes.
            DynamicObject account = payerAcct == null ? null : accounts.get(payerAcct.getLong("id"));
            // Only the FREEZE status refuses a bill. Every bill on a frozen account gets its own
            // message, even when bills share that account.
            if (account != null && BankAcctStatusEnum.FREEZE.getValue().equals(account.getString("acctstatus"))) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("付款银行账户%s已冻结。",
                        "AccountFreezeSubmitValidator_0", "fi-cas-opplugin"), account.getString("bankaccountnumber")));
            }
        }
    }
}
