/*
 * Runs the deferred task CasToPayTanBotpServiceEC that PaymentPayPushIfmOp registers, once the
 * payment bills are committed to internal settlement: it stores the internal settlement acceptance
 * bills (ifm_payacceptancebill, in the parameter "bills") that were pushed from them, which links
 * each one to its payment bill. A bill already stored for the same payment bill is not made again.
 */
package kd.fi.cas.opplugin.payment;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CasToPayTanBotpServiceEC extends EventualConsistencyService {

    @Override
    public DtxResponse execute(Object param, Object option) throws Exception {
        List<DynamicObject> toSave = new ArrayList<>();
        for (DynamicObject bill : (DynamicObject[]) ((CommonParam) param).get("bills")) {
            if (!QueryServiceHelper.exists(bill.getDataEntityType().getName(),
                    new QFilter[]{new QFilter("sourcebillid", "=", bill.getLong("sourcebillid"))})) {
                toSave.add(bill);
            }
        }
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
        return null;
    }
}
