/*
 * Allows the bit-back action only when the caller has set the option isbitback to "1" and each
 * bill is in BEING status.
 */
package kd.fi.cas.validator.paymentbill;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.cas.enums.BillStatusEnum;

public class PaymentBillBitBackValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 打回操作仅允许银行单据后台调用

        String isbitback = getOption().getVariableValue("isbitback", "");
        // Any other value, including the default empty string when the option is absent, aborts
        // the whole batch with an exception before any bill is checked.
        if (!"1".equals(isbitback)){
            throw new KDBizException(ResManager.loadKDString("打回操作仅允许银行单据后台调用。", "CAS-P-244608", "fi-cas-opplugin", new Object[0]));
        }

        for (ExtendedDataEntity entity : getDataEntities()) {
            String billStatus = entity.getDataEntity().getString("billstatus");
            // A bill in any other status gets an error of its own, so the rest of the batch is
            // still checked.
            if (!BillStatusEnum.BEING.getValue().equals(billStatus)) {
                this.addErrorMessage(entity, ResManager.loadKDString("只能对付款处理中状态的付款处理单操作打回。", "CAS-P-828873", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
