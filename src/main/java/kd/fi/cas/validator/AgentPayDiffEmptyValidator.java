/*
 * Check of cross-currency agent pay bills (isdiffcur): the currency the payees receive
 * (dpcurrency) and the agreed rate (agreedrate) that converts the pay amount into it may not be
 * empty.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class AgentPayDiffEmptyValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            if (info.getBoolean("isdiffcur") && (info.getDynamicObject("dpcurrency") == null
                    || info.getBigDecimal("agreedrate").compareTo(BigDecimal.ZERO) <= 0)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("异币别代发须填写收款币别和约定汇率。",
                        "AgentPayDiffEmptyValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
