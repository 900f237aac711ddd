/*
 * Stand-in for the host platform: the payment schedule application's service.
 * backPayBillRollBackSchedule(requestJson) sends a payment bill back to its schedule bills
 * ("psd_schedulebill" of the ids in schDataIdList): each gets the amount sent back added to its
 * "backamount" (from backPayAmount), the "backreason" and the "backpaybillid". It answers
 * {success, errMsg, oldPaySchBillIdList, newPaySchBillIdList} as JSON (the schedule rows stay, so
 * the new ids are the old ones); a schedule bill not in the store fails the whole request.
 * backPayBillRollBack(payBillId) takes that send-back back: the schedule bills are put back as they
 * were before it.
 */
package kd.bos.stub.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class PsdPayScheService {

    private static final Map<Long, List<DynamicObject>> BEFORE_BACK = new ConcurrentHashMap<>();

    public String backPayBillRollBackSchedule(String requestJson) {
        JSONObject request = JSON.parseObject(requestJson);
        long payBillId = request.getLongValue("backPayBillId");
        JSONObject amounts = request.getJSONObject("backPayAmount");
        List<DynamicObject> schedules = new ArrayList<>();
        for (Object scheduleId : request.getJSONArray("schDataIdList")) {
            DynamicObject schedule = Store.get("psd_schedulebill", scheduleId);
            if (schedule == null) {
                return answer(false, "Schedule bill not found: " + scheduleId);
            }
            schedules.add(schedule);
        }
        List<DynamicObject> before = new ArrayList<>();
        for (DynamicObject schedule : schedules) {
            before.add(Store.copy(schedule));
            BigDecimal back = amounts == null ? null : amounts.getBigDecimal(String.valueOf(schedule.getPkValue()));
            schedule.set("backamount", schedule.getBigDecimal("backamount").add(back == null ? BigDecimal.ZERO : back));
            schedule.set("backreason", request.getString("reason"));
            schedule.set("backpaybillid", payBillId);
            Store.save(schedule);
        }
        BEFORE_BACK.put(payBillId, before);
        JSONObject answer = JSON.parseObject(answer(true, null));
        // the schedule rows stay as they are: each old row is its own replacement
        answer.put("oldPaySchBillIdList", request.getJSONArray("schDataIdList"));
        answer.put("newPaySchBillIdList", request.getJSONArray("schDataIdList"));
        return answer.toJSONString();
    }

    public void backPayBillRollBack(Long payBillId) {
        List<DynamicObject> before = BEFORE_BACK.remove(payBillId);
        if (before != null) {
            Store.save(before.toArray(new DynamicObject[0]));
        }
    }

    private static String answer(boolean success, String errMsg) {
        JSONObject answer = new JSONObject(true);
        answer.put("success", success);
        answer.put("errMsg", errMsg);
        return answer.toJSONString();
    }
}
