/*
 * Stand-in for the host platform: the payables application's check before settlements of a bill
 * are undone. A settlement record (ar_settlerecord or ap_settlerecord, the bill as main bill or in
 * an "entry" row) that already has a voucher ("isvoucher") can't be undone: the answer is then a
 * failed OperationResult naming the record; otherwise there is no objection (null).
 */
package kd.bos.stub.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class ApAutoUnSettleValidateService {

    public Object unSettleValidate(DynamicObject bill) {
        String entity = bill.getDataEntityType().getName();
        for (String settleEntity : new String[] {"ar_settlerecord", "ap_settlerecord"}) {
            QFilter asMain = new QFilter("mainbillentity", "=", entity).and("mainbillid", "=", bill.getPkValue());
            QFilter asAsst = new QFilter("entry.e_asstbillentity", "=", entity).and("entry.e_asstbillid", "=", bill.getPkValue());
            for (QFilter side : new QFilter[] {asMain, asAsst}) {
                for (DynamicObject record : Store.find(settleEntity, side, new QFilter("isvoucher", "=", true))) {
                    String message = "Settlement record " + record.getPkValue() + " of bill " + bill.getString("billno")
                            + " has a voucher and can't be undone.";
                    OperationResult result = new OperationResult();
                    result.setSuccess(false);
                    result.setMessage(message);
                    OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, bill.getPkValue());
                    info.setMessage(message);
                    ValidateResult validateResult = new ValidateResult();
                    validateResult.setSuccess(false);
                    validateResult.setMessage(message);
                    validateResult.addErrorInfo(info);
                    result.getValidateResult().addValidateError("", validateResult);
                    return result;
                }
            }
        }
        return null;
    }
}
