/*
 * Stand-in for the host platform: the bank interface's cancel-match operation (bei_intelpay
 * "cancelmatch"). For each flow it undoes what the match service (BeiAutoMatchService) recorded,
 * in each stored view of the flow (bei_intelpay, bei_transdetail_cas, bei_transdetail): the match
 * way "receredway" is cleared, the flow is pending again ("receredtype" 0), the rows of
 * "recedbillentry" are removed and the stored bills that they named are unmatched ("matchflag" 0).
 */
package kd.bos.stub.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class BeiCancelMatchService {

    private static final String[] VIEWS = {"bei_intelpay", "bei_transdetail_cas", "bei_transdetail"};

    public static void cancelMatch(DynamicObject[] flows) {
        for (DynamicObject given : flows) {
            for (String view : VIEWS) {
                DynamicObject flow = Store.get(view, given.getPkValue());
                if (flow == null) {
                    continue;
                }
                for (DynamicObject row : flow.getDynamicObjectCollection("recedbillentry")) {
                    DynamicObject bill = Store.get(row.getString("e_recedbilltype"), row.getLong("e_recedbillid"));
                    if (bill != null) {
                        bill.set("matchflag", "0");
                        Store.save(bill);
                    }
                }
                flow.set("receredway", "");
                flow.set("receredtype", "0");
                flow.getDynamicObjectCollection("recedbillentry").clear();
                Store.save(flow);
            }
        }
    }
}
