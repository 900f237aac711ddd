/*
 * Exchange-rate check of payment and agent payment bills: a bill in a foreign currency (currency
 * other than the base currency) needs a positive exchange rate to its base currency, and a bill
 * paid in another currency (isdiffcur) a positive agreed rate, or their amounts cannot be
 * converted. The save of a payment bill looks an empty rate up itself (PaymentSaveOp).
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.DynamicObjectHelper;

public class QuotationOpPayOrAgentValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            long currencyId = DynamicObjectHelper.getPk(info, "currency");
            long baseCurrencyId = DynamicObjectHelper.getPk(info, "basecurrency");
            boolean rateLookedUp = "cas_paybill".equals(this.getEntityKey()) && "save".equals(this.getOperateKey());
            if (currencyId != 0 && baseCurrencyId != 0 && currencyId != baseCurrencyId && !rateLookedUp
                    && info.getBigDecimal("exchangerate").signum() <= 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("外币单据的汇率必须大于0。",
                        "QuotationOpPayOrAgentValidator_0", "fi-cas-opplugin"));
            }
            if (info.getBoolean("isdiffcur") && info.getBigDecimal("agreedrate").signum() <= 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("异币别付款单据的约定汇率必须大于0。",
                        "QuotationOpPayOrAgentValidator_1", "fi-cas-opplugin"));
            }
        }
    }
}
