/*
 * Check of the receiving account against the bill's currency: the bank account (accountbank) or,
 * without one, the cash account (accountcash) must hold the currency received. The accounts'
 * currencies are read in one call per kind; an account that lists no currency takes any.
 */
package kd.fi.cas.validator.rec;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.AccountBankHelper;

public class ReceivingAccountCashValidator extends AbstractValidator {

    @Override
    public void validate() {
        Map<Object, List<Long>> bankCurrencies = AccountBankHelper.getBatchCurrencyPks("bd_accountbanks", accountIds("accountbank"));
        Map<Object, List<Long>> cashCurrencies = AccountBankHelper.getBatchCurrencyPks("cas_accountcash", accountIds("accountcash"));
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObject bank = info.getDynamicObject("accountbank");
            DynamicObject cash = info.getDynamicObject("accountcash");
            List<Long> currencies = bank != null ? bankCurrencies.get(bank.getPkValue())
                    : cash != null ? cashCurrencies.get(cash.getPkValue()) : null;
            DynamicObject cur = info.getDynamicObject("currency");
            long currency = cur != null ? cur.getLong("id") : 0L;
            if (currencies != null && !currencies.isEmpty() && currency != 0L && !currencies.contains(currency)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString(
                        "收款账户不支持单据的币别，请重新选择收款账户。",
                        "ReceivingAccountCashValidator_0", "fi-cas-opplugin"));
            }
        }
    }

    private List<Long> accountIds(String field) {
        return Arrays.stream(this.dataEntities).map(d -> d.getDataEntity().getDynamicObject(field))
                .filter(Objects::nonNull).map(a -> a.getLong("id")).distinct().collect(Collectors.toList());
    }
}
