/*
 * Validation-only counterpart of the detail-amount match. It registers the match validator and,
 * whether the operation returns or rolls back, releases the cas_paybill matchdetailamt mutex whose
 * key is held in the option variable matchdetailamt_lock_id. It then removes that variable, so a
 * second release call does nothing. The class never takes that lock itself.
 */
package kd.fi.cas.opplugin.payment;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.pay.PayMatchDetailAmtValidator;

/**
 * 付款单与交易明细关联匹配-校验操作插件
 */
public class PayMatchDetailAmtValidOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PayMatchDetailAmtValidator());
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        releaseLock();
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        releaseLock();
    }

    private void releaseLock() {
        String lockedPayId = this.getOption().getVariableValue("matchdetailamt_lock_id", "");
        if (EmptyUtil.isNoEmpty(lockedPayId)) {
            MutexServiceHelper.release(lockedPayId, "cas_paybill", "matchdetailamt");
            this.getOption().removeVariable("matchdetailamt_lock_id");
        }
    }

}
