/*
 * How a bank transaction detail was taken into a payment or receipt bill: the bill made from the
 * detail (its sourcebillid, for bills made from bei_* bills) is noted under the detail's id with the
 * way (hand, rule, ...), the rule, the operation number and the direction, for the detail
 * write-back and the log.
 */
package kd.fi.cas.business.helper;

import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ReceredWayHelper {

    private ReceredWayHelper() {
    }

    /**
     * 写入交易明细收付信息
     *
     * @param type "pay" or "rec"
     * @return the detail ids, with this bill's detail added
     */
    public static List<String> writeInfoBeiRecInfoBei(String ruleWay, String ruleName, DynamicObject bill,
            HashMap<Long, HashMap<String, Object>> recInfo, List<String> detailIds, String opNumber, String type) {
        long detailId = bill.getLong("sourcebillid");
        String sourceType = bill.getString("sourcebilltype");
        if (detailId == 0L || sourceType == null || !sourceType.startsWith("bei_")) {
            return detailIds;
        }
        HashMap<String, Object> info = new HashMap<>(8);
        info.put("recedbilltype", bill.getDataEntityType().getName());
        info.put("recedbillid", bill.getLong("id"));
        info.put("recedbillnumber", bill.getString("billno"));
        info.put("receredway", ruleWay);
        info.put("rulename", ruleName);
        info.put("opnumber", opNumber);
        info.put("type", type);
        info.put("amount", bill.getBigDecimal("rec".equals(type) ? "actrecamt" : "actpayamt"));
        recInfo.put(detailId, info);
        if (!detailIds.contains(String.valueOf(detailId))) {
            detailIds.add(String.valueOf(detailId));
        }
        return detailIds;
    }
}
