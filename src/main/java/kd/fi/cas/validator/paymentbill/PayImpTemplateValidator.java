/*
 * Check of the import-template save: the payment scheme named by the option tempid must be the
 * id of an enabled scheme (cas_interpayplan), and the bills it fills must still be in the
 * saved state. Without a tempid nothing is filled, and nothing is checked.
 */
package kd.fi.cas.validator.paymentbill;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.util.EmptyUtil;

public class PayImpTemplateValidator extends AbstractValidator {

    @Override
    public void validate() {
        String tempId = getOption().getVariableValue("tempid", "");
        if (EmptyUtil.isEmpty(tempId)) {
            return;
        }
        boolean planOk = tempId.matches("\\d+") && QueryServiceHelper.exists("cas_interpayplan",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(tempId)), new QFilter("enable", "=", "1")});
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            if (!planOk) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("引入模板的付款方案不存在或已禁用。",
                        "PayImpTemplateValidator_0", "fi-cas-opplugin"));
            } else if (!BillStatusEnum.SAVE.getValue().equals(dataEntity.getDataEntity().getString("billstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有暂存状态的单据才能引入付款方案的值。",
                        "PayImpTemplateValidator_1", "fi-cas-opplugin"));
            }
        }
    }
}
