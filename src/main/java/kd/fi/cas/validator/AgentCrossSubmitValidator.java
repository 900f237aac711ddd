/*
 * Submit check of cross-border agent payments (iscrosspay): the bank gets each entry row's payee
 * English name (payeeenname; when empty the payee name, payeename, is sent instead), which must be
 * plain ASCII, and the row's receiving country (reccountry), which is required.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.util.EmptyUtil;

public class AgentCrossSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            if (!info.getBoolean("iscrosspay")) {
                continue;
            }
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject row = entry.get(i);
                String enName = EmptyUtil.isNoEmpty(row.getString("payeeenname")) ? row.getString("payeeenname") : row.getString("payeename");
                if (EmptyUtil.isEmpty(enName) || !enName.matches("[\\x20-\\x7E]+")) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "分录第%s行：跨境支付须填写收款人英文名称，且只能包含ASCII字符。",
                            "AgentCrossSubmitValidator_0", "fi-cas-opplugin"), i + 1));
                }
                if (row.getDynamicObject("reccountry") == null) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "分录第%s行：跨境支付须填写收款国家/地区。",
                            "AgentCrossSubmitValidator_1", "fi-cas-opplugin"), i + 1));
                }
            }
        }
    }
}
