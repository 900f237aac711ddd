/*
 * Re-notes one transaction detail against a payment bill or another bill type by passing the ids
 * carried in the operation options to RefundService.autoRenote. A failed result aborts the
 * operation with its message.
 */
package kd.fi.cas.opplugin.refund;

import java.util.Collections;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.refund.RefundService;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.validator.refund.DetailRenoteValidator;

public class DetailRenoteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Only DetailRenoteValidator is added, and super.onAddValidators is not called.
        e.addValidator(new DetailRenoteValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        OperateOption option = getOption();
        // billId and detailId must be numeric strings, or Long.parseLong throws
        // NumberFormatException; ishavefee is treated as "false" when it is absent.
        String billType = option.getVariableValue("billType");
        Long billId = Long.parseLong(option.getVariableValue("billId"));
        Long transDetailId = Long.parseLong(option.getVariableValue("detailId"));
        boolean isHaveFee = Boolean.parseBoolean(option.getVariableValue("ishavefee", "false"));
        RefundService refundService = new RefundService();
        OperationResult result;
        // Payment bills pass a null entry list, while any other bill type must also supply
        // entryId, which is sent as a one-element list.
        if ("cas_paybill".equals(billType)) {
            result = refundService.autoRenote(billId, billType, null, transDetailId,isHaveFee);
        } else {
            Long entryId = Long.parseLong(option.getVariableValue("entryId"));
            result = refundService.autoRenote(billId, billType, Collections.singletonList(entryId), transDetailId,isHaveFee);
        }
        if(!result.isSuccess()){
            throw new KDBizException(CasHelper.getFailResultMsg(result));
        }
    }
}
