/*
 * Checks payment bills before they are sent back to their payment schedules (付款计划退单). Only
 * a bill made by the schedule can go back: it no longer waits for scheduling (iswaitsche) and its
 * rows carry their schedule bills (e_scheid). It must not be paid or in payment yet (saved,
 * submitted or audited).
 */
package kd.fi.cas.validator.paymentbill;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;

public class PaymentPayScheBackValidator extends AbstractValidator {

    private static final Set<String> BACK_STATUSES = new HashSet<>(Arrays.asList(BillStatusEnum.SAVE.getValue(),
            BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue()));

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("billno");
        propertys.add("billstatus");
        propertys.add("iswaitsche");
        propertys.add("entry.e_scheid");
        return propertys;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String billNo = bill.getString("billno");
            if (bill.getBoolean("iswaitsche")
                    || bill.getDynamicObjectCollection("entry").stream().noneMatch(row -> row.getLong("e_scheid") != 0L)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "%s：只有由付款排程生成的付款单才能退回付款排程。",
                        "PaymentPayScheBackValidator_0", "fi-cas-opplugin"), billNo));
            } else if (!BACK_STATUSES.contains(bill.getString("billstatus"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "%s：已付款或付款中的付款单不能退回。",
                        "PaymentPayScheBackValidator_1", "fi-cas-opplugin"), billNo));
            }
        }
    }
}
