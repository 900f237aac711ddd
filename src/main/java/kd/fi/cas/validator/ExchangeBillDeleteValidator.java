package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * Delete check of exchange bills: only a bill that is still saved (not submitted or audited) may
 * be deleted.
 */
public class ExchangeBillDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject exchangeBill = dataEntity.getDataEntity();
            if (!BillStatusEnum.SAVE.getValue().equals(exchangeBill.getString("billstatus"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：只有暂存状态的外币兑换单才能删除。",
                        "ExchangeBillDeleteValidator_0", "fi-cas-opplugin"), exchangeBill.getString("billno")));
            }
        }
    }
}
