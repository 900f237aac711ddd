/*
 * Receiving type check of receipt bills. A bill needs its receiving type: on the header, or on
 * every row when it has several receiving types (multireceivingtype, rows e_receivingtype); a
 * missing one stops the bill. A bill whose rows mix receiving types that take part in receivables
 * (ispartreceivable) with ones that do not passes, with a warning put into the caller's error
 * list, which the operation hands on to its result.
 */
package kd.fi.cas.validator.receivingbill;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ReceivingTypeValidator extends AbstractValidator {

    private final List<OperateErrorInfo> errorInfo;

    public ReceivingTypeValidator(List<OperateErrorInfo> errorInfo) {
        this.errorInfo = errorInfo;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String billNo = bill.getString("billno");
            if (!bill.getBoolean("multireceivingtype")) {
                if (bill.getDynamicObject("receivingtype") == null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：收款类型不能为空。",
                            "ReceivingTypeValidator_0", "fi-cas-opplugin"), billNo));
                }
                continue;
            }
            Set<Boolean> partReceivable = new HashSet<>(2);
            int seq = 0;
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                seq++;
                DynamicObject type = row.getDynamicObject("e_receivingtype");
                if (type == null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：第%2$s行收款类型不能为空。",
                            "ReceivingTypeValidator_1", "fi-cas-opplugin"), billNo, seq));
                    continue;
                }
                if (!type.containsProperty("ispartreceivable")) {
                    type = BusinessDataServiceHelper.loadSingle(type.getPkValue(), "cas_receivingbilltype");
                }
                partReceivable.add(type != null && type.getBoolean("ispartreceivable"));
            }
            if (partReceivable.size() > 1 && errorInfo != null) {
                OperateErrorInfo info = new OperateErrorInfo("ReceivingTypeValidator_2", ErrorLevel.Warning, bill.getPkValue());
                info.setMessage(String.format(ResManager.loadKDString(
                        "%s：分录中同时存在参与应收和不参与应收的收款类型。",
                        "ReceivingTypeValidator_2", "fi-cas-opplugin"), billNo));
                errorInfo.add(info);
            }
        }
    }
}
