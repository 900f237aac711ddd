/*
 * Sets up auditing for the agent pay bill. The operation service comes from the factory's audit
 * service. Three validators are added after the parent's: an audit check, a freeze check and a
 * write-back check bound to AUDITVALIDATE.
 */
package kd.fi.cas.opplugin;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.factory.AgentPayBillFactory;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.validator.AgentPayBillIsFreezeValidator;
import kd.fi.cas.validator.AgentPayBillWriteValidator;
import kd.fi.cas.validator.agent.AgentPayAuditValidator;

/**
 * 付款单审核插件
 */
public class AgentPayAuditOp extends CommonOpServicePlugIn {
    @Override
    protected IOpService registerService(){
        return AgentPayBillFactory.getAuditService();
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Any validators the parent registers are added before the three below.
        super.onAddValidators(e);
        e.addValidator(new AgentPayAuditValidator());
        e.getValidators().add(new AgentPayBillIsFreezeValidator());
        e.addValidator(new AgentPayBillWriteValidator(WriteBackOperateEnum.AUDITVALIDATE));
    }

}
