/*
 * Checks agent-pay bills before their write-back to source bills runs, raising a fatal error for
 * each bill whose write-back check reports a problem. The write-back operation given at
 * construction decides which check is run. Source bills of the types in
 * WriteBackValidateHelper.getErValidateBills are exempt only for the PAYVALIDATE operation. The
 * fields read during checking must be loaded through preparePropertys first.
 */
package kd.fi.cas.validator;

import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackValidateHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 代发单回写校验器
 *
 * */
public class AgentPayBillWriteValidator extends AbstractValidator {
    //操作
    private WriteBackOperateEnum op = null;

    /**
     * 构造函数
     *
     * @param op 回写操作
     */
    public AgentPayBillWriteValidator(WriteBackOperateEnum op) {
        // The operation is fixed per instance and is compared with PAYVALIDATE and passed
        // unchanged to the write-back service on every entity.
        this.op = op;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // The source bill type decides both the exemption and which write-back rules the
            // service applies.
            String billType = info.getString("sourcebilltype");
            //校验器不包含：费用报销单
            if (!(WriteBackOperateEnum.PAYVALIDATE.getValue()
                    .equals(this.op.getValue()) && WriteBackValidateHelper.getErValidateBills()
                    .contains(billType))) {
                // The validator's own operate option is forwarded so the write-back check sees the
                // same operation variables.
                OperateOption option = this.getOption();
                String msg = WriteBackServiceImpl.getInstance()
                        .validate(info, op, AgentWriteBackConsumer.class,
                                info.getString("sourcebilltype"), option);
                // Only a non-empty message counts as a failure, so a null or empty result lets the
                // bill pass.
                if (EmptyUtil.isNoEmpty(msg)) {
                    String title = this.getOperationName();
                    this.addMessage(dataEntity, title, msg, ErrorLevel.FatalError);
                }
            }
        }
    }

    @Override
    public Set<String> preparePropertys() {
        // Adds every header field and every field of the "entry" entry of cas_agentpaybill to the
        // inherited set, so that sourcebilltype and whatever the write-back check reads are
        // loaded.
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.addAll(EntityPropertyHelper.getPropertys("cas_agentpaybill"));
        preparePropertys.addAll(EntityPropertyHelper.getEntryPropertys("cas_agentpaybill", "entry"));
        return preparePropertys;
    }

}
