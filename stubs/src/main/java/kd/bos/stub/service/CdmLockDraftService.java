/*
 * Stand-in for the host platform: the draft application's lock service, on the same store data as
 * the cashier's own draft locks. A draft ("cdm_draftbillf7") keeps its free amount in
 * "availableamount"; a lock is a draft log row ("cdm_draftbill_log": draftid, sourcebilltype,
 * sourcebillid, bizbillno, dealamount, billtrade, billtradestatus, operatetype, deleteflag "0"
 * while it holds, "1" once released). lockOrReleaseBill(json) takes a JSON list of requests, one
 * per business bill (sourceBillId, sourceBillType, bizBillNo, operateType, releaseBillIdList,
 * lockSubInfoList of {billId, dealAmount, billTrade, billTradeStatus, operateType}). A draft of
 * releaseBillIdList releases every lock the bill holds on it, giving the amounts back. A sub-info
 * sets the bill's lock on its draft to dealAmount, taking the difference off availableamount
 * ("delete" releases the lock instead). A request fails whole, changing nothing, when a draft is
 * missing or has too little available. It answers a JSON list of {sourceBillId, success,
 * billIdLogIdMap (draft id -> log id)}.
 */
package kd.bos.stub.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class CdmLockDraftService {

    private static final String DRAFT = "cdm_draftbillf7";
    private static final String LOG = "cdm_draftbill_log";

    public String lockOrReleaseBill(String requestsJson) {
        JSONArray answers = new JSONArray();
        for (Object item : JSON.parseArray(requestsJson)) {
            JSONObject request = (JSONObject) item;
            Long billId = request.getLong("sourceBillId");
            String billType = request.getString("sourceBillType");
            // Drafts and logs changed by this request, by "entity:id"; stored only when it succeeds.
            Map<String, DynamicObject> changed = new LinkedHashMap<>();
            JSONObject logIds = new JSONObject(true);
            boolean success = true;
            JSONArray releases = request.getJSONArray("releaseBillIdList");
            for (Object draftId : releases == null ? new JSONArray() : releases) {
                success &= release(changed, billType, billId, draftId);
            }
            JSONArray subs = request.getJSONArray("lockSubInfoList");
            for (Object subItem : success && subs != null ? subs : new JSONArray()) {
                JSONObject sub = (JSONObject) subItem;
                Object draftId = sub.get("billId");
                String operate = sub.getString("operateType") != null ? sub.getString("operateType") : request.getString("operateType");
                if ("delete".equals(operate)) {
                    success &= release(changed, billType, billId, draftId);
                    continue;
                }
                List<DynamicObject> held = holding(changed, billType, billId, draftId);
                DynamicObject log = held.isEmpty() ? null : held.get(0);
                BigDecimal amount = sub.getBigDecimal("dealAmount") == null ? BigDecimal.ZERO : sub.getBigDecimal("dealAmount");
                BigDecimal more = log == null ? amount : amount.subtract(log.getBigDecimal("dealamount"));
                DynamicObject draft = get(changed, DRAFT, draftId);
                if (draft == null || more.compareTo(draft.getBigDecimal("availableamount")) > 0) {
                    success = false;
                    break;
                }
                draft.set("availableamount", draft.getBigDecimal("availableamount").subtract(more));
                if (log == null) {
                    log = Store.newObject(LOG);
                    log.set("id", Store.nextId());
                    log.set("draftid", draft.getPkValue());
                    log.set("sourcebilltype", billType);
                    log.set("sourcebillid", billId);
                    log.set("bizbillno", request.getString("bizBillNo"));
                    log.set("deleteflag", "0");
                    changed.put(LOG + ":" + Store.key(log.getPkValue()), log);
                }
                log.set("dealamount", amount);
                log.set("billtrade", sub.getString("billTrade"));
                log.set("billtradestatus", sub.getString("billTradeStatus"));
                log.set("operatetype", operate);
                logIds.put(String.valueOf(draft.getPkValue()), log.getPkValue());
            }
            if (success) {
                Store.save(changed.values().toArray(new DynamicObject[0]));
            } else {
                logIds.clear();
            }
            JSONObject answer = new JSONObject(true);
            answer.put("sourceBillId", billId);
            answer.put("success", success);
            answer.put("billIdLogIdMap", logIds);
            answers.add(answer);
        }
        return answers.toJSONString();
    }

    /** Releases the bill's holding logs on the draft; false when the draft is not in the store. */
    private static boolean release(Map<String, DynamicObject> changed, String billType, Long billId, Object draftId) {
        DynamicObject draft = get(changed, DRAFT, draftId);
        if (draft == null) {
            return false;
        }
        for (DynamicObject log : holding(changed, billType, billId, draftId)) {
            log.set("deleteflag", "1");
            draft.set("availableamount", draft.getBigDecimal("availableamount").add(log.getBigDecimal("dealamount")));
        }
        return true;
    }

    /** The bill's logs on the draft that still hold, as changed so far in this request. */
    private static List<DynamicObject> holding(Map<String, DynamicObject> changed, String billType, Long billId, Object draftId) {
        QFilter filter = new QFilter("draftid", "=", draftId).and("sourcebillid", "=", billId);
        if (billType != null) {
            filter.and("sourcebilltype", "=", billType);
        }
        List<DynamicObject> logs = new ArrayList<>();
        for (DynamicObject stored : Store.find(LOG, filter)) {
            DynamicObject log = changed.computeIfAbsent(LOG + ":" + Store.key(stored.getPkValue()), k -> stored);
            if ("0".equals(log.getString("deleteflag"))) {
                logs.add(log);
            }
        }
        return logs;
    }

    /** The object as changed so far in this request, else as stored; null when not in the store. */
    private static DynamicObject get(Map<String, DynamicObject> changed, String entity, Object pk) {
        String key = entity + ":" + Store.key(pk);
        if (!changed.containsKey(key)) {
            DynamicObject stored = Store.get(entity, Store.key(pk));
            if (stored == null) {
                return null;
            }
            changed.put(key, stored);
        }
        return changed.get(key);
    }
}
