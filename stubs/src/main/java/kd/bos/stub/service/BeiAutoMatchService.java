/*
 * Stand-in for the host platform: the bank interface's automatic match service. excute records
 * each match request (a bank flow and the bill it pays or receives, as its JSON properties
 * sourceEntity/sourceBillId, targetEntity/targetBillId/targetBillNo, matchAmount) on the flow, in
 * each stored view of it (the request's entity, bei_transdetail_cas, bei_transdetail): the match
 * way goes to "receredway", the flow is recognised ("receredtype" 1), and the bill goes to a row of
 * "recedbillentry" (e_recedbilltype, e_recedbillid, e_recedbillno, e_recedamt). A flow not in the
 * store is skipped. The stored bill is marked matched ("matchflag" 1).
 */
package kd.bos.stub.service;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class BeiAutoMatchService {

    public void excute(List<?> requests, String matchWay, Object rule, Boolean manual, Object extra) {
        for (Object request : requests) {
            JSONObject match = (JSONObject) JSON.toJSON(request);
            Set<String> views = new LinkedHashSet<>();
            views.add(match.getString("sourceEntity"));
            views.add("bei_transdetail_cas");
            views.add("bei_transdetail");
            for (String view : views) {
                DynamicObject flow = Store.get(view, match.getLong("sourceBillId"));
                if (flow == null) {
                    continue;
                }
                flow.set("receredway", matchWay);
                flow.set("receredtype", "1");
                DynamicObject row = flow.getDynamicObjectCollection("recedbillentry").addNew();
                row.set("e_recedbilltype", match.getString("targetEntity"));
                row.set("e_recedbillid", match.getLong("targetBillId"));
                row.set("e_recedbillno", match.getString("targetBillNo"));
                row.set("e_recedamt", match.getBigDecimal("matchAmount"));
                Store.save(flow);
            }
            DynamicObject bill = Store.get(match.getString("targetEntity"), match.getLong("targetBillId"));
            if (bill != null) {
                bill.set("matchflag", "1");
                Store.save(bill);
            }
        }
    }
}
