/*
 * Check of payment bills made from supply-chain bills (purchase: source types pm_*, pur_*,
 * scmc_*): such a payment settles a purchase, so its payee must be a supplier (payeetype
 * bd_supplier).
 */
package kd.fi.cas.validator.pay;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.AsstActTypeEnum;

public class PayBillScmcValidator extends AbstractValidator {

    private static final String[] SCM_PREFIXES = {"pm_", "pur_", "scmc_"};

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String sourceType = info.getString("sourcebilltype");
            boolean fromScm = false;
            for (String prefix : SCM_PREFIXES) {
                fromScm = fromScm || sourceType.startsWith(prefix);
            }
            if (fromScm && !AsstActTypeEnum.SUPPLIER.getValue().equals(info.getString("payeetype"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("由采购单据生成的付款，收款人必须为供应商。",
                        "PayBillScmcValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
