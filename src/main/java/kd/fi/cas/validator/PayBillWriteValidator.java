/*
 * Checks payment bills before their write-back to source bills runs, raising a fatal error for
 * each bill whose write-back check reports a problem. The write-back operation given at
 * construction decides the check: the save and submit checks use the save-or-submit write-back,
 * the others (pay, delete, commit to bank or internal settlement) the dispose write-back. Source
 * bills of the types in WriteBackValidateHelper.getErValidateBills are exempt for PAYVALIDATE.
 */
package kd.fi.cas.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.AbstractWriteBackConsumer;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.PaymentSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackValidateHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单回写校验器
 */
public class PayBillWriteValidator extends AbstractValidator {

    private final WriteBackOperateEnum op;

    public PayBillWriteValidator(WriteBackOperateEnum op) {
        this.op = op;
    }

    @Override
    public void validate() {
        Class<? extends AbstractWriteBackConsumer> consumer = WriteBackOperateEnum.SAVEVALIDATE == op || WriteBackOperateEnum.SUBMITVALIDATE == op
                ? PaymentSaveOrSubmitWriteBackConsumer.class : PaymentDisposeConsumer.class;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String billType = info.getString("sourcebilltype");
            if (WriteBackOperateEnum.PAYVALIDATE == op && WriteBackValidateHelper.getErValidateBills().contains(billType)) {
                continue;
            }
            String msg = WriteBackServiceImpl.getInstance().validate(info, op, consumer, billType, this.getOption());
            if (EmptyUtil.isNoEmpty(msg)) {
                this.addMessage(dataEntity, this.getOperationName(), msg, ErrorLevel.FatalError);
            }
        }
    }

    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.addAll(EntityPropertyHelper.getPropertys("cas_paybill"));
        preparePropertys.addAll(EntityPropertyHelper.getEntryPropertys("cas_paybill", "entry"));
        return preparePropertys;
    }
}
