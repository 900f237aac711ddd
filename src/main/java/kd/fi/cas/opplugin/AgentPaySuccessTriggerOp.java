/*
 * Finds which agent pay bills in the processed batch have at least one entry whose pay status
 * equals the TS value of BeBillStatusEnum. After the transaction it triggers the paysuccesstrigger
 * operation on cas_agentpaybill for exactly those bills, in a single call.
 */
package kd.fi.cas.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.fi.cas.enums.BeBillStatusEnum;
import kd.fi.cas.helper.OperateServiceHelper;

public class AgentPaySuccessTriggerOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // The entry collection and its pay status must be loaded, because that is all the
        // after-transaction check reads.
        fieldKeys.add("entry");
        fieldKeys.add("paystatus");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        List<Object> successIds = new ArrayList<>();
        for (DynamicObject agentPayBill : e.getDataEntities()) {
            DynamicObjectCollection entries = agentPayBill.getDynamicObjectCollection("entry");
            boolean hasSuccessEntry = false;
            for (DynamicObject entry : entries) {
                // The scan stops at the first matching entry, since one such entry is enough to
                // include the bill.
                if (BeBillStatusEnum.TS.getValue().equals(entry.getString("paystatus"))) {
                    hasSuccessEntry = true;
                    break;
                }
            }
            if (hasSuccessEntry) {
                successIds.add(agentPayBill.getPkValue());
            }
        }

        // The follow-up operation is skipped entirely when no bill qualifies, and otherwise
        // receives all qualifying primary keys at once.
        if (!successIds.isEmpty()) {
            OperateServiceHelper.execOperate("paysuccesstrigger", "cas_agentpaybill", successIds.toArray(), OperateOption.create());
        }
    }
}
