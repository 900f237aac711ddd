/*
 * Common save check of payment bills: a bill has at least one entry row, and no row has a
 * negative payable amount.
 */
package kd.fi.cas.validator.pay;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Checks each payment bill on its own: an empty entry gets one message, and every row with a
 * negative e_payableamt gets its own message.
 */
public class PayBillCommonValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObjectCollection entry = dataEntity.getDataEntity().getDynamicObjectCollection("entry");
            // For an empty entry the row loop below does nothing, so this is the only message.
            if (entry.isEmpty()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款单至少需要一行分录。",
                        "PayBillCommonValidator_0", "fi-cas-opplugin"));
            }
            for (int i = 0; i < entry.size(); i++) {
                // A zero amount passes. Rows 2 and 4 both negative give two messages, one naming
                // row 2 and one naming row 4.
                if (entry.get(i).getBigDecimal("e_payableamt").compareTo(BigDecimal.ZERO) < 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行：应付金额不能为负数。",
                            "PayBillCommonValidator_1", "fi-cas-opplugin"), i + 1));
                }
            }
        }
    }
}
