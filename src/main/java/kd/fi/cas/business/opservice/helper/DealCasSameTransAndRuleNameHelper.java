/*
 * Same-name transfers: a bill made from a bank transaction detail whose counterparty is the bill's
 * own organization (relateotherflow) is a transfer between the organization's own accounts, which
 * both sides of the flow must take in. The bill records the way its detail was taken in (receredway)
 * and is flagged as a same-name transfer, for the write-back of the other side.
 */
package kd.fi.cas.business.opservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.util.EmptyUtil;

public class DealCasSameTransAndRuleNameHelper {

    private DealCasSameTransAndRuleNameHelper() {
    }

    /** 处理同名转账 */
    public static void dealSameNameTrans(DynamicObject bill, String ruleWay) {
        if (bill == null || !bill.getBoolean("relateotherflow")) {
            return;
        }
        bill.set("issametrans", true);
        if (EmptyUtil.isNoEmpty(ruleWay)) {
            bill.set("receredway", ruleWay);
        }
    }
}
