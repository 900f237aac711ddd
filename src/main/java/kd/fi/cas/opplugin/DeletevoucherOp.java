/*
 * Clears the voucher number on each bill after the delete-voucher operation passes
 * EasHistoryBillValidator.
 */
package kd.fi.cas.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.validator.common.EasHistoryBillValidator;

/**
 * 删除凭证时清空单据上的凭证号
 *
 */
public class DeletevoucherOp extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        for(int i=0;i<e.getDataEntities().length;i++){
            DynamicObject obj = e.getDataEntities()[i];
            Object num="";
            // Sets an empty string rather than null, and saves each bill in its own save call.
            obj.set("vouchernum",num);
            SaveServiceHelper.save(new DynamicObject[] { obj});
        }
    }
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Adds vouchernum to the loaded fields so that each entity carries it when it is cleared
        // and saved.
        fieldKeys.add("vouchernum");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new EasHistoryBillValidator());
    }
}
