/*
 * Write-back check of receipt bills before an operation that writes back to their source bills:
 * the source bills must still exist and the bill may take up no more than the source amount still
 * available. The receive check counts the bill as received, the save and submit checks as held.
 */
package kd.fi.cas.validator.rec;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.AbstractWriteBackConsumer;
import kd.fi.cas.business.writeback.RecBillSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.RecWriteBackConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.util.EmptyUtil;

public class RecBillWriteBackValidator extends AbstractValidator {

    private final WriteBackOperateEnum op;

    public RecBillWriteBackValidator(WriteBackOperateEnum op) {
        this.op = op;
    }

    @Override
    public void validate() {
        Class<? extends AbstractWriteBackConsumer> consumer = op == WriteBackOperateEnum.RECEIVEVALIDATE
                ? RecWriteBackConsumer.class : RecBillSaveOrSubmitWriteBackConsumer.class;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String msg = WriteBackServiceImpl.getInstance().validate(bill, op, consumer, bill.getString("sourcebilltype"), getOption());
            if (EmptyUtil.isNoEmpty(msg)) {
                addErrorMessage(dataEntity, msg);
            }
        }
    }

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.addAll(EntityPropertyHelper.getPropertys("cas_recbill"));
        propertys.addAll(EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry"));
        return propertys;
    }
}
