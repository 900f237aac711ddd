/*
 * Refuses payment applications that are frozen (isfreeze): a frozen bill may not be saved or
 * submitted until it is unfrozen. The stored flag counts, so a bill cannot be unfrozen by the data
 * it is saved with.
 */
package kd.fi.cas.validator.payapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PayApplyIsFreezeValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            boolean frozen = info.getBoolean("isfreeze") || (info.getLong("id") != 0
                    && QueryServiceHelper.exists("cas_payapplybill", new QFilter[]{
                    new QFilter("id", "=", info.getPkValue()), new QFilter("isfreeze", "=", true)}));
            if (frozen) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("The payment application %s is frozen.",
                        "PayApplyIsFreezeValidator_0", "fi-cas-opplugin"), info.getString("billno")));
            }
        }
    }
}
