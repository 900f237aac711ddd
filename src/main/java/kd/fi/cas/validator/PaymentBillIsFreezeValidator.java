/*
 * Refuses payment bills that are frozen (isfreeze): a frozen bill may not be saved, submitted,
 * paid or committed until it is unfrozen. The stored flag counts, so a bill cannot be unfrozen by
 * the data it is saved with.
 */
package kd.fi.cas.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PaymentBillIsFreezeValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("isfreeze");
        fields.add("billno");
        return fields;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            boolean frozen = info.getBoolean("isfreeze") || (info.getLong("id") != 0
                    && QueryServiceHelper.exists(info.getDataEntityType().getName(), new QFilter[]{
                    new QFilter("id", "=", info.getPkValue()), new QFilter("isfreeze", "=", true)}));
            if (frozen) {
                this.addErrorMessage(dataEntity, String.format(frozenMessage(), info.getString("billno")));
            }
        }
    }

    /** The message for a frozen bill, with %s for its number. */
    protected String frozenMessage() {
        return ResManager.loadKDString("付款单%s已冻结。", "PaymentBillIsFreezeValidator_0", "fi-cas-opplugin");
    }
}
