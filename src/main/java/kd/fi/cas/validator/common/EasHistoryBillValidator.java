/*
 * Rejects the current operation on pay and receipt bills whose ishistory flag is set.
 * preparePropertys and validate test the same two entity numbers, so ishistory is loaded exactly
 * where it is read; changing one list without the other would break that.
 */
package kd.fi.cas.validator.common;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 *
 * EAS历史集成单据禁止某些操作校验
 * 包括：
 *  收
 *  付
 *
 *
 */
public class EasHistoryBillValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        String entityNumber = getValidateContext().getEntityNumber();
        if ("cas_paybill".equals(entityNumber) || "cas_recbill".equals(entityNumber)) {
            propertys.add("ishistory");
        }
        return propertys;
    }

    @Override
    public void validate() {
        String entityNumber = getValidateContext().getEntityNumber();
        // Other entities pass without any check, and a bill fails whenever ishistory is true,
        // whatever its other fields hold.
        if ("cas_paybill".equals(entityNumber) || "cas_recbill".equals(entityNumber)) {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject billData = dataEntity.getDataEntity();
                if (billData.getBoolean("ishistory")) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("历史集成单据，不允许此操作。", "EasHistoryBillValidator_0", "fi-cas-opplugin"));
                }
            }
        }
    }
}
