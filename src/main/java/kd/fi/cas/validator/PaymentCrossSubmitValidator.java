/*
 * Submit check of cross-border payments (iscrosspay): the bank gets the payee's English name,
 * which must be plain ASCII (when it is empty the payee name is sent instead, so that one must be),
 * and the receiving country, which is required.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.util.EmptyUtil;

public class PaymentCrossSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            if (!info.getBoolean("iscrosspay")) {
                continue;
            }
            String enName = EmptyUtil.isNoEmpty(info.getString("payeeenname")) ? info.getString("payeeenname") : info.getString("payeename");
            if (EmptyUtil.isEmpty(enName) || !enName.matches("[\\x20-\\x7E]+")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("跨境支付须填写收款人英文名称，且只能包含ASCII字符。",
                        "PaymentCrossSubmitValidator_0", "fi-cas-opplugin"));
            }
            if (EmptyUtil.isEmpty(info.getDynamicObject("reccountry"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("跨境支付须填写收款国家/地区。",
                        "PaymentCrossSubmitValidator_1", "fi-cas-opplugin"));
            }
        }
    }
}
