/*
 * Hands write-back validation of exchange bills to the shared write-back service. Each call passes
 * the operation fixed at construction, the bill's own sourcebilltype and the current operate
 * options. Any non-empty message the service returns is attached to that bill. preparePropertys
 * loads every property of cas_exchangebill, so the service can read any field it needs.
 */
package kd.fi.cas.validator;

import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.PaymentSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.util.EmptyUtil;

public class ExchangeBillWriteBackValidator extends AbstractValidator {
    /**
     * Set once by the constructor and passed unchanged to every validate call made by this
     * instance.
     */
    private WriteBackOperateEnum op = null;

    public ExchangeBillWriteBackValidator(WriteBackOperateEnum op){
        this.op = op;
    }

    @Override
    public void validate() {
        for(ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject exchangeBill = dataEntity.getDataEntity();
            OperateOption option = this.getOption();
            // PaymentSaveOrSubmitWriteBackConsumer.class tells the service which write-back
            // consumer to validate against. The bill's sourcebilltype selects the upstream bill
            // type.
            String msg = WriteBackServiceImpl.getInstance().validate(exchangeBill, this.op, PaymentSaveOrSubmitWriteBackConsumer.class,exchangeBill.getString("sourcebilltype"),option);
            if(EmptyUtil.isNoEmpty(msg)) {
                this.addMessage(dataEntity, msg);
            }
        }
    }

    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        // Every cas_exchangebill property is added because the fields the service reads are
        // decided outside this class.
        preparePropertys.addAll(EntityPropertyHelper.getPropertys("cas_exchangebill"));
        return preparePropertys;
    }
}
