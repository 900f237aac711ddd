/*
 * Check of payment bills settled by opening a letter of credit (settle type category CREDITOPEN):
 * the settlement number (settletnumber) must name the letter of credit (lc_lettercredit, by its
 * billno), and that letter must exist.
 */
package kd.fi.cas.validator.paymentbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * For each bill, finds its settle type and stops unless the type's settlementtype is CREDITOPEN.
 * For such a bill the trimmed settletnumber must be filled in and must match the billno of an
 * lc_lettercredit. A bill gets at most one message, and each bill that reaches the last check runs
 * one existence query.
 */
public class PaymentLCOpenValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObject settleType = info.getDynamicObject("settletype");
            // The settle type on the bill may be loaded without settlementtype, so the full
            // bd_settlementtype record is loaded by primary key in that case.
            if (settleType != null && !settleType.containsProperty("settlementtype")) {
                settleType = BusinessDataServiceHelper.loadSingle(settleType.getPkValue(), "bd_settlementtype");
            }
            // Bills with no settle type, or with any other category, are not checked.
            if (settleType == null || !SettleMentTypeEnum.CREDITOPEN.getValue().equals(settleType.getString("settlementtype"))) {
                continue;
            }
            // Trimming means a number entered as " LC1 " is looked up as "LC1".
            String number = info.getString("settletnumber").trim();
            if (EmptyUtil.isEmpty(number)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("开立信用证的付款须以信用证号作为结算号。",
                        "PaymentLCOpenValidator_0", "fi-cas-opplugin"));
            } else if (!QueryServiceHelper.exists("lc_lettercredit", new QFilter[]{new QFilter("billno", "=", number)})) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("信用证%s不存在。",
                        "PaymentLCOpenValidator_1", "fi-cas-opplugin"), number));
            }
        }
    }
}
