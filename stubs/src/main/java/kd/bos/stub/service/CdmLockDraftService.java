/*
 * Stand-in for the host platform: the draft application's lock service on the store's drafts
 * ("cdm_payandrecdraft_f7": "amount", "lockamount"). lockOrReleaseBill(json) takes a JSON list of
 * requests, one per business bill (sourceBillId, sourceBillType, lockSubInfoList of {billId,
 * dealAmount, billTrade, billTradeStatus, operateType}, releaseBillIdList). A sub-info locks its
 * amount on the draft ("delete" releases it instead), writing a draft log ("cdm_draftbilllog");
 * a draft of releaseBillIdList drops every amount that bill holds on it. A request fails whole,
 * changing nothing, when a draft is missing or would be locked beyond its amount. It answers a
 * JSON list of {sourceBillId, success, billIdLogIdMap (draft id -> log id)}.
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

    private static final String DRAFT = "cdm_payandrecdraft_f7";
    private static final String LOG = "cdm_draftbilllog";

    public String lockOrReleaseBill(String requestsJson) {
        JSONArray answers = new JSONArray();
        for (Object item : JSON.parseArray(requestsJson)) {
            JSONObject request = (JSONObject) item;
            Long sourceBillId = request.getLong("sourceBillId");
            Map<Object, DynamicObject> drafts = new LinkedHashMap<>();
            List<DynamicObject> logs = new ArrayList<>();
            List<Object> dropped = new ArrayList<>();
            boolean success = true;
            JSONArray subs = request.getJSONArray("lockSubInfoList");
            for (Object subItem : subs == null ? new JSONArray() : subs) {
                JSONObject sub = (JSONObject) subItem;
                DynamicObject draft = draft(drafts, sub.getLong("billId"));
                BigDecimal amount = sub.getBigDecimal("dealAmount") == null ? BigDecimal.ZERO : sub.getBigDecimal("dealAmount");
                if (draft == null) {
                    success = false;
                    break;
                }
                if ("delete".equals(sub.getString("operateType"))) {
                    amount = amount.negate();
                }
                BigDecimal locked = draft.getBigDecimal("lockamount").add(amount);
                if (locked.compareTo(draft.getBigDecimal("amount")) > 0) {
                    success = false;
                    break;
                }
                draft.set("lockamount", locked.max(BigDecimal.ZERO));
                DynamicObject log = Store.newObject(LOG);
                log.set("draftbill", draft.getPkValue());
                log.set("sourcebillid", sourceBillId);
                log.set("sourcebilltype", request.getString("sourceBillType"));
                log.set("amount", amount);
                log.set("billtrade", sub.getString("billTrade"));
                log.set("billtradestatus", sub.getString("billTradeStatus"));
                log.set("operatetype", sub.getString("operateType"));
                log.set("id", Store.nextId());
                logs.add(log);
            }
            JSONArray releases = request.getJSONArray("releaseBillIdList");
            for (Object draftId : success && releases != null ? releases : new JSONArray()) {
                DynamicObject draft = draft(drafts, draftId);
                if (draft == null) {
                    success = false;
                    break;
                }
                BigDecimal held = BigDecimal.ZERO;
                for (DynamicObject log : Store.find(LOG, new QFilter("draftbill", "=", draftId), new QFilter("sourcebillid", "=", sourceBillId))) {
                    held = held.add(log.getBigDecimal("amount"));
                    dropped.add(log.getPkValue());
                }
                draft.set("lockamount", draft.getBigDecimal("lockamount").subtract(held).max(BigDecimal.ZERO));
            }
            JSONObject answer = new JSONObject(true);
            answer.put("sourceBillId", sourceBillId);
            answer.put("success", success);
            JSONObject logIds = new JSONObject(true);
            if (success) {
                Store.save(drafts.values().toArray(new DynamicObject[0]));
                dropped.forEach(logId -> Store.delete(LOG, logId));
                for (DynamicObject log : logs) {
                    Store.save(log);
                    logIds.put(String.valueOf(log.get("draftbill")), log.getPkValue());
                }
            }
            answer.put("billIdLogIdMap", logIds);
            answers.add(answer);
        }
        return answers.toJSONString();
    }

    /** The draft as changed so far in this request, else as stored; null when not in the store. */
    private static DynamicObject draft(Map<Object, DynamicObject> drafts, Object draftId) {
        Object key = Store.key(draftId);
        if (!drafts.containsKey(key)) {
            DynamicObject draft = Store.get(DRAFT, key);
            if (draft == null) {
                return null;
            }
            drafts.put(key, draft);
        }
        return drafts.get(key);
    }
}
