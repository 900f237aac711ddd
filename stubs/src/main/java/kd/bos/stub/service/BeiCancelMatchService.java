/*
 * Stand-in for the host platform: the bank interface's cancel-match operation (bei_intelpay
 * "cancelmatch"). For each flow it undoes what the match service (BeiAutoMatchService) recorded,
 * in each stored view of the flow (bei_intelpay, bei_transdetail_cas, bei_transdetail): the match
 * way "receredway" is cleared and the rows of "recedbillentry" are removed.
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
                flow.set("receredway", "");
                flow.getDynamicObjectCollection("recedbillentry").clear();
                Store.save(flow);
            }
        }
    }
}
