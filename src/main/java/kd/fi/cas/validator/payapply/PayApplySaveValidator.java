/*
 * Save check of payment applications: a bill already submitted or further on can't be saved
 * again, only a new or saved one; the split save of a payment row (option entryPkValue, see
 * PayApplySaveOp) is not refused.
 */
package kd.fi.cas.validator.payapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.util.EmptyUtil;

public class PayApplySaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        boolean splitSave = this.getOption().containsVariable("entryPkValue");
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String status = bill.getString("billstatus");
            if (!splitSave && EmptyUtil.isNoEmpty(status) && !BillStatusEnum.SAVE.getValue().equals(status)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "付款申请单%s不是暂存状态，不能保存。",
                        "PayApplySaveValidator_0", "fi-cas-opplugin"), bill.getString("billno")));
            }
        }
    }
}
