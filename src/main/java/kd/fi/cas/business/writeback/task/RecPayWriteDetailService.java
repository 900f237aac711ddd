/*
 * Runs the deferred detail write that PaymentSaveOp and ReceivingBillSaveOp register once their
 * bills made from bank transaction details are committed: each detail of the WriteDetailParam
 * (detail id -> what ReceredWayHelper noted) is marked received ("1") with the way it was taken in
 * (receredway), and lists its bill in a row of recedbillentry (e_recedbilltype, e_recedbillid,
 * e_recedbillnumber, e_recedamt), in place of any row for the same bill. The detail is written in
 * each view of it that holds it: the intelligent receipt / payment view of its direction and the
 * bank transaction detail views. A bill noted before it had its id is found by its number and
 * source detail.
 */
package kd.fi.cas.business.writeback.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RecPayWriteDetailService extends EventualConsistencyService {

    private static final String RECEIVED = "1";

    @Override
    public DtxResponse execute(Object param, Object option) throws Exception {
        HashMap<Long, HashMap<String, Object>> recInfo = ((WriteDetailParam) param).getRecInfo();
        if (recInfo == null || recInfo.isEmpty()) {
            return null;
        }
        for (Map.Entry<Long, HashMap<String, Object>> detail : recInfo.entrySet()) {
            Map<String, Object> info = detail.getValue();
            String billType = (String) info.get("recedbilltype");
            String billNo = (String) info.get("recedbillnumber");
            long billId = info.get("recedbillid") == null ? 0L : ((Number) info.get("recedbillid")).longValue();
            if (billId == 0L) {
                DynamicObject bill = QueryServiceHelper.queryOne(billType, "id", new QFilter[]{
                        new QFilter("sourcebillid", "=", detail.getKey()), new QFilter("billno", "=", billNo)});
                billId = bill == null ? 0L : bill.getLong("id");
            }
            String intelView = "pay".equals(info.get("type")) ? "bei_intelpay" : "bei_intelrec";
            List<DynamicObject> changed = new ArrayList<>();
            for (String view : new String[]{intelView, "bei_transdetail_cas", "bei_transdetail"}) {
                DynamicObject stored = BusinessDataServiceHelper.loadSingle(detail.getKey(), view);
                if (stored == null) {
                    continue;
                }
                stored.set("receredtype", RECEIVED);
                stored.set("receredway", info.get("receredway"));
                DynamicObjectCollection rows = stored.getDynamicObjectCollection("recedbillentry");
                long id = billId;
                rows.removeIf(row -> row.getLong("e_recedbillid") == id && billType.equals(row.getString("e_recedbilltype")));
                DynamicObject row = rows.addNew();
                row.set("e_recedbilltype", billType);
                row.set("e_recedbillid", billId);
                row.set("e_recedbillnumber", billNo);
                row.set("e_recedamt", info.get("amount"));
                changed.add(stored);
            }
            if (!changed.isEmpty()) {
                SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            }
        }
        return null;
    }
}
