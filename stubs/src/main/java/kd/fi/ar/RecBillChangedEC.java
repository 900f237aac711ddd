/*
 * Stand-in for the host platform: the receivables application's distributed task RecBillChangedEC,
 * run after a receipt change is committed (found by the kdtx stand-in under kd.fi.ar). For each
 * receipt of "recBillIdList" it records on the receivables side what the receipt now is, as an
 * "ar_recchangerecord": the receipt (recbillid, recbillno), the change bill (recchangebillid, from
 * "recChangedBillId"), payer, payer name and received amount, and a row per receipt row with the
 * receivable it settles (e_corebilltype, e_corebillid, e_corebillentryid) and its amount. A receipt
 * not in the store is skipped.
 */
package kd.fi.ar;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.stub.Store;

public class RecBillChangedEC extends EventualConsistencyService {

    @Override
    public DtxResponse execute(Object param, Object option) {
        Map<?, ?> values = (Map<?, ?>) param;
        for (Object recBillId : (List<?>) values.get("recBillIdList")) {
            DynamicObject recBill = Store.get("cas_recbill", recBillId);
            if (recBill == null) {
                continue;
            }
            DynamicObject record = Store.newObject("ar_recchangerecord");
            record.set("recbillid", recBill.getPkValue());
            record.set("recbillno", recBill.getString("billno"));
            record.set("recchangebillid", values.get("recChangedBillId"));
            record.set("payer", recBill.get("payer"));
            record.set("payername", recBill.getString("payername"));
            record.set("actrecamt", recBill.getBigDecimal("actrecamt"));
            for (DynamicObject recRow : recBill.getDynamicObjectCollection("entry")) {
                DynamicObject row = record.getDynamicObjectCollection("entry").addNew();
                row.set("e_recentryid", recRow.getPkValue());
                row.set("e_corebilltype", recRow.getString("e_corebilltype"));
                row.set("e_corebillid", recRow.get("e_corebillid"));
                row.set("e_corebillentryid", recRow.get("e_corebillentryid"));
                row.set("e_actamt", recRow.getBigDecimal("e_actamt"));
            }
            Store.save(record);
        }
        return null;
    }
}
