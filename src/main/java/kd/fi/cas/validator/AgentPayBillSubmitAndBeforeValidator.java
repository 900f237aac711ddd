/*
 * Check of agent pay bills before and at submit: the pay amount must be above zero and every
 * entry row must name its payee (payeename), since the bank pays each row to that name.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.util.EmptyUtil;

public class AgentPayBillSubmitAndBeforeValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            if (info.getBigDecimal("payamount").compareTo(BigDecimal.ZERO) <= 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款金额必须大于0。",
                        "AgentPayBillSubmitAndBeforeValidator_0", "fi-cas-opplugin"));
            }
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
            for (int i = 0; i < entry.size(); i++) {
                if (EmptyUtil.isBlank(entry.get(i).getString("payeename"))) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行：收款人名称不能为空。",
                            "AgentPayBillSubmitAndBeforeValidator_1", "fi-cas-opplugin"), i + 1));
                }
            }
        }
    }
}
