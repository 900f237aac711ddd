/*
 * Allows handing over only change bills whose billstatus is "A" and whose chgtype equals the
 * RECCHG value. Because the checks form an if-else chain, each bill gets at most one error.
 */
package kd.fi.cas.validator.changebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.ChgTypeEnum;

/**
 * @Description 转交时校验：只能对暂存的收款信息变更单进行操作
 */
public class PayInfoChgDeliverValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject chgBill = dataEntity.getDataEntity();
            if (!"A".equals(chgBill.getString("billstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("只能转交暂存的收款信息变更数据。",
                        "PayInfoChgDeliverValidator_0", "fi-cas-opplugin", new Object[0]));
            } else if (!ChgTypeEnum.RECCHG.getValue().equals(chgBill.getString("chgtype"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("只能转交暂存的收款信息变更数据。",
                        "PayInfoChgDeliverValidator_0", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
