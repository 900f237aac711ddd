/*
 * Submit check of receipt bills: only a saved bill (status A) is submitted; it needs a settlement
 * type, the account the money comes into (the cash account for a cash settlement type, else the
 * bank account), a received amount other than zero and at least one row. Each broken rule adds
 * its own message.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.BaseDataHelper;

public class ReceivingBillSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String billNo = bill.getString("billno");
            if (!BillStatusEnum.SAVE.getValue().equals(bill.getString("billstatus"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：只有暂存状态的收款单才能提交。",
                        "ReceivingBillSubmitValidator_0", "fi-cas-opplugin"), billNo));
            }
            DynamicObject settleType = bill.getDynamicObject("settletype");
            if (settleType == null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：结算方式不能为空。",
                        "ReceivingBillSubmitValidator_1", "fi-cas-opplugin"), billNo));
            } else if (BaseDataHelper.isSettleTypeCash(settleType) ? bill.getDynamicObject("accountcash") == null
                    : bill.getDynamicObject("accountbank") == null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：收款账户不能为空。",
                        "ReceivingBillSubmitValidator_2", "fi-cas-opplugin"), billNo));
            }
            if (bill.getBigDecimal("actrecamt").signum() == 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：收款金额不能为0。",
                        "ReceivingBillSubmitValidator_3", "fi-cas-opplugin"), billNo));
            }
            if (bill.getDynamicObjectCollection("entry").isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：收款单至少需要一行分录。",
                        "ReceivingBillSubmitValidator_4", "fi-cas-opplugin"), billNo));
            }
        }
    }
}
