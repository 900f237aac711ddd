/*
 * Check of the payer account against the bill's currency: the bank account (payeracctbank) or,
 * without one, the cash account (payeracctcash) must hold the currency paid (dpcurrency for a
 * cross-currency payment, else currency). The accounts' currencies are read in one call per kind.
 */
package kd.fi.cas.validator.pay;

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

public class PayAccountCashValidator extends AbstractValidator {

    @Override
    public void validate() {
        Map<Object, List<Long>> bankCurrencies = AccountBankHelper.getBatchCurrencyPks("bd_accountbanks", accountIds("payeracctbank"));
        Map<Object, List<Long>> cashCurrencies = AccountBankHelper.getBatchCurrencyPks("cas_accountcash", accountIds("payeracctcash"));
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObject bank = info.getDynamicObject("payeracctbank");
            DynamicObject cash = info.getDynamicObject("payeracctcash");
            List<Long> currencies = bank != null ? bankCurrencies.get(bank.getPkValue())
                    : cash != null ? cashCurrencies.get(cash.getPkValue()) : null;
            DynamicObject payCur = info.getBoolean("isdiffcur") ? info.getDynamicObject("dpcurrency") : info.getDynamicObject("currency");
            long payCurrency = payCur != null ? payCur.getLong("id") : 0L;
            // An account with no currency listed, or a bill without currency, is not checked.
            if (currencies != null && !currencies.isEmpty() && payCurrency != 0L && !currencies.contains(payCurrency)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请重新选择付款账户，当前币别不支持。", "AgentPaySubmitImpl_4", "fi-cas-business"));
            }
        }
    }

    private List<Long> accountIds(String field) {
        return Arrays.stream(this.dataEntities).map(d -> d.getDataEntity().getDynamicObject(field))
                .filter(Objects::nonNull).map(a -> a.getLong("id")).distinct().collect(Collectors.toList());
    }
}
