/*
 * Letters of credit (lc_lettercredit) opened through payment bills: a bill settled by opening a
 * letter (settlement type category CREDITOPEN) names the letter by its billno in settletnumber.
 * The letter keeps the bill paying its opening (openpaybillid) and that bill's amount
 * (openpayamount). Writing back with "delete" takes the bill off the letters that name it; any
 * other operation key puts it on its letter.
 */
package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.util.EmptyUtil;

public class LetterCreditService {

    private static final String LETTER = "lc_lettercredit";

    private LetterCreditService() {
    }

    public static void writeBackLetterCredit(String opKey, List<DynamicObject> payBills) {
        if (EmptyUtil.isEmpty(payBills)) {
            return;
        }
        boolean delete = "delete".equals(opKey);
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject payBill : payBills) {
            DynamicObject settleType = payBill.getDynamicObject("settletype");
            String number = payBill.getString("settletnumber");
            if (EmptyUtil.isEmpty(number) || settleType == null
                    || !SettleMentTypeEnum.CREDITOPEN.getValue().equals(settleType.getString("settlementtype"))) {
                continue;
            }
            long payBillId = payBill.getLong("id");
            for (DynamicObject letter : BusinessDataServiceHelper.load(LETTER, "id,billno,openpaybillid,openpayamount",
                    new QFilter[]{new QFilter("billno", "=", number)})) {
                if (delete && letter.getLong("openpaybillid") == payBillId) {
                    letter.set("openpaybillid", 0L);
                    letter.set("openpayamount", BigDecimal.ZERO);
                } else if (!delete) {
                    letter.set("openpaybillid", payBillId);
                    letter.set("openpayamount", payBill.getBigDecimal("actpayamt"));
                } else {
                    continue;
                }
                changed.add(letter);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
