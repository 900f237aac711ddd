/*
 * Checks saving claim notices built from bank transaction details in /claims/notice.json. A
 * successful save fills the claim authority rows, the claiming users' names, the rule names and
 * the draft bill type. Details that are not pending confirmation, or are already in matching, are
 * refused. After the save, detail 501 has a notice, so a second notice for it is refused as
 * already in matching.
 */
package kd.fi.cas.claims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;
import kd.fi.cas.JobTestSupport;

/** Saving claim notices made from bank transaction details: who may claim, and which details may be noticed. */
public class ClaimNoticeSaveOpTest extends JobTestSupport {

    @Test
    public void saveFillsClaimAuthorityAndRejectsDetailsNotPendingOrInMatching() {
        // Each entry of "bills" is turned into a cas_claimcenterbill object and all are saved in
        // one run.
        JSONArray edited = loadResource("/claims/notice.json").getJSONArray("bills");
        Object[] bills = new Object[edited.size()];
        for (int i = 0; i < bills.length; i++) {
            bills[i] = Store.fromJson(Store.type("cas_claimcenterbill"), edited.getJSONObject(i));
        }
        OperationResult result = run("save", "cas_claimcenterbill", null, bills);
        // Some bills fail, so the run as a whole is not a success, though others are saved.
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("确认状态非待确认的数据不能通知认领。", "该批次交易明细已经在匹配入账处理中，不能通知认领。"), messages(result));
        List<DynamicObject> saved = Store.find("cas_claimcenterbill");
        // Only the two bills that passed reach the store.
        assertEquals(2, saved.size());
        DynamicObject n1 = saved.get(0);
        // The authority rows read as claimtype:claimtypeid.
        assertEquals("[usergroup:31, org:100, user:4]", rows(n1));
        // claimusers is a comma-joined list, compared as a set so its order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("Alice", "Bob", "Dan", "Eve")), new HashSet<>(Arrays.asList(n1.getString("claimusers").split(","))));
        assertEquals("Rule A|G1|HQ", n1.getString("rulesname") + "|" + n1.getString("joinclaim") + "|" + n1.getString("joinunit"));
        assertNull(n1.get("draftbilltype"));
        // roles and orgs together: only the role holders within the org (and the orgs below it)
        DynamicObject n4 = saved.get(1);
        assertEquals("[user:2]", rows(n4));
        // Roles combined with an org keep just one user, and this notice gets rule Cashier and
        // draft bill type x.
        assertEquals("Bob|Cashier|x", n4.getString("claimusers") + "|" + n4.getString("joinrule") + "|" + n4.getString("draftbilltype"));
        // After the save, no cache entry is left for detail 501.
        assertNull(AppCache.get("cas.intelrec.claim").get("501", String.class));
        // the saved detail has a notice now, and the workbench locks were given back
        JSONObject again = new JSONObject();
        // A fresh notice for the same detail 501 is refused as already in matching.
        again.put("billno", "N5");
        again.put("sourcetype", "bei_transdetail");
        again.put("sourceid", "501");
        OperationResult second = run("save", "cas_claimcenterbill", null, Store.fromJson(Store.type("cas_claimcenterbill"), again));
        assertEquals("[该批次交易明细已经在匹配入账处理中，不能通知认领。]", messages(second).toString());
    }

    private static String rows(DynamicObject notice) {
        // Formats each entryentity1 row as claimtype:claimtypeid, in row order.
        return notice.getDynamicObjectCollection("entryentity1").stream().map(r -> r.getString("claimtype") + ":" + r.getString("claimtypeid"))
                .collect(Collectors.toList()).toString();
    }
}
