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
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s: only saved receipts can be submitted.",
                        "ReceivingBillSubmitValidator_0", "fi-cas-opplugin"), billNo));
            }
            DynamicObject settleType = bill.getDynamicObject("settletype");
            if (settleType == null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s: the settlement type is required.",
                        "ReceivingBillSubmitValidator_1", "fi-cas-opplugin"), billNo));
            } else if (BaseDataHelper.isSettleTypeCash(settleType) ? bill.getDynamicObject("accountcash") == null
                    : bill.getDynamicObject("accountbank") == null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s: the receiving account is required.",
                        "ReceivingBillSubmitValidator_2", "fi-cas-opplugin"), billNo));
            }
            if (bill.getBigDecimal("actrecamt").signum() == 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s: the received amount must not be zero.",
                        "ReceivingBillSubmitValidator_3", "fi-cas-opplugin"), billNo));
            }
            if (bill.getDynamicObjectCollection("entry").isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s: the receipt needs at least one row.",
                        "ReceivingBillSubmitValidator_4", "fi-cas-opplugin"), billNo));
            }
        }
    }
}
