/*
 * Rejects at audit any bill that delegates its payment to another company, as
 * AgentPayBillHelper.isDelegAgent decides, but still carries a settlement type, a payer bank
 * account or a cash account. Other bills pass without checks. preparePropertys loads these fields
 * plus delegorg so the checks can read them.
 */
package kd.fi.cas.validator.agent;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 委托其他公司付款的审核校验
 */
public class AgentPayAuditValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> selectors = super.preparePropertys();
        selectors.add("settletype");
        selectors.add("payeracctbank");
        selectors.add("accountcash");
        selectors.add("delegorg");
        return  selectors;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();

            // 委托其他公司付款，无需填写付款账户和结算方式
            if (AgentPayBillHelper.isDelegAgent(info)) {
                // Any one of the three fields being set is enough, and the bill gets a single
                // error no matter how many are filled.
                if (EmptyUtil.isNoEmpty(info.getDynamicObject("settletype"))
                        || EmptyUtil.isNoEmpty(info.getDynamicObject("payeracctbank"))
                        || EmptyUtil.isNoEmpty(info.getDynamicObject("accountcash"))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("委托其他公司付款，无需填写付款账户和结算方式。",
                            "AgentPaySubmitImpl_7", "fi-cas-business"));
                }
            }
        }
    }
}
