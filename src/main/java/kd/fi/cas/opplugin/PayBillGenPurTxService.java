/*
 * Runs the deferred payment_genpur task: makes the purchase payment record (cas_purpayrecord,
 * linked by sourcebillid) of each payment bill in its PaymentPayParam that has none yet.
 * PayBillDelPurTxService removes them again.
 */
package kd.fi.cas.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PayBillGenPurTxService extends EventualConsistencyService {

    /**
     * Loads the bills named in the PaymentPayParam ids and adds one purchase payment record for
     * each bill that has none. Ids that match no bill simply add nothing. Nothing is handed back
     * to the caller, because the method returns null.
     */
    public DtxResponse execute(Object param, Object option) throws Exception {
        List<Object> ids = ((PaymentPayParam) param).getIds();
        DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "id,billno,org,openorg,currency,actpayamt",
                new QFilter[]{new QFilter("id", "in", ids)});
        List<DynamicObject> records = new ArrayList<>(payBills.length);
        for (DynamicObject payBill : payBills) {
            // A record whose sourcebillid is this bill's primary key means the task already ran
            // for it. Skipping it lets the task run again without making duplicates. This check
            // costs one query per bill.
            if (QueryServiceHelper.exists("cas_purpayrecord", new QFilter[]{new QFilter("sourcebillid", "=", payBill.getPkValue())})) {
                continue;
            }
            // The new record copies the bill's number, orgs and currency, and takes the paid
            // amount (actpayamt) as its amount.
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cas_purpayrecord");
            record.set("sourcebillid", payBill.getPkValue());
            record.set("sourcebillno", payBill.getString("billno"));
            record.set("org", payBill.getDynamicObject("org"));
            record.set("openorg", payBill.getDynamicObject("openorg"));
            record.set("currency", payBill.getDynamicObject("currency"));
            record.set("amount", payBill.getBigDecimal("actpayamt"));
            records.add(record);
        }
        // All new records go out in one save call, and the call is skipped when every bill was
        // already recorded.
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
        return null;
    }
}
