/*
 * Log of how bank transaction details were taken into bills (cas_flowconfirmlog): one row per
 * detail entered into a bill (logtype "enter") or matched with a bill (logtype "match"), with the
 * bill, the way (hand, rule, match, ...), the rule, the amount, who and when.
 */
package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.param.AutoMatchInfoParam;

/**
 * Both public methods turn each input item into one row through newLog and store all rows of the
 * call with a single batch save. Null or empty input returns before any save is issued.
 */
public class CasFlowConfirmLogHelper {

    private static final String LOG = "cas_flowconfirmlog";

    private CasFlowConfirmLogHelper() {
    }

    /** 入账记录：detail id to the entry info ReceredWayHelper gathered. */
    public static void saveEnterLog(HashMap<Long, HashMap<String, Object>> recInfo) {
        // Returning here keeps an empty map from reaching SaveServiceHelper.save with an empty
        // array.
        if (recInfo == null || recInfo.isEmpty()) {
            return;
        }
        List<DynamicObject> logs = new ArrayList<>();
        for (Map.Entry<Long, HashMap<String, Object>> info : recInfo.entrySet()) {
            Map<String, Object> value = info.getValue();
            // The map key is stored as detailid; every other column is read from the value map by
            // key, so a key missing from that map passes null to set.
            DynamicObject log = newLog("enter", info.getKey());
            log.set("billtype", value.get("recedbilltype"));
            log.set("billid", value.get("recedbillid"));
            log.set("billno", value.get("recedbillnumber"));
            log.set("way", value.get("receredway"));
            log.set("rulename", value.get("rulename"));
            log.set("opnumber", value.get("opnumber"));
            // The value stored under "type" becomes the log's direction.
            log.set("direction", value.get("type"));
            log.set("amount", value.get("amount"));
            logs.add(log);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /** 匹配记录 */
    public static void saveMatchLog(List<AutoMatchInfoParam> params, String way) {
        if (params == null || params.isEmpty()) {
            return;
        }
        List<DynamicObject> logs = new ArrayList<>();
        for (AutoMatchInfoParam param : params) {
            // For match logs the parameter's source bill id serves as detailid and the source
            // entity and number fill the detail columns. The target entity, id and number fill the
            // bill columns.
            DynamicObject log = newLog("match", param.getSourceBillId());
            log.set("detailentity", param.getSourceEntity());
            log.set("detailno", param.getSourceBillNo());
            log.set("billtype", param.getTargetEntity());
            log.set("billid", param.getTargetBillId());
            log.set("billno", param.getTargetBillNo());
            // One way value is stamped on every row of the call, whereas entry logs take each
            // detail's own receredway.
            log.set("way", way);
            log.set("rulename", param.getRuleName());
            log.set("direction", param.getDirection());
            log.set("amount", param.getMatchAmount());
            log.set("matchid", param.getMatchId());
            logs.add(log);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /**
     * Shared by both log kinds. The operator is the user of the current request, and operatetime
     * is a new Date taken per row, so the rows of one call may differ slightly in time.
     */
    private static DynamicObject newLog(String type, Long detailId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG);
        log.set("logtype", type);
        log.set("detailid", detailId);
        log.set("operator", RequestContext.get().getCurrUserId());
        log.set("operatetime", new Date());
        return log;
    }
}
