/*
 * Finds the counterparty of a bill made from a bank transaction detail, which only names it: the
 * payer of a receipt ("rec": payer, payername, payernumber, payertype) or the payee of a payment
 * ("pay": payee, payeename, payeenumber, payeetype). The counterparty of the given type (bd_supplier,
 * bd_customer, bos_org, bos_user) with that name is taken when there is exactly one. Several of
 * that name is an error; none is an error only when a match is required.
 */
package kd.fi.cas.business.opservice.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.EmptyUtil;

public class ValidAndSetMatchInfoHelper {

    private static final Set<String> TYPES = new HashSet<>(Arrays.asList("bd_supplier", "bd_customer", "bos_org", "bos_user"));

    private ValidAndSetMatchInfoHelper() {
    }

    /**
     * 校验并设置交易对方
     *
     * @param required whether finding no counterparty is an error
     * @param orgId    the upstream organization; suppliers and customers of other organizations
     *                 (createorg) are not taken when it is given
     * @return the error, or null
     */
    public static String validAndSetMatchInfo(DynamicObject bill, String counterpartyType, String bizType, boolean required, Long orgId) {
        if (bill == null || !TYPES.contains(counterpartyType)) {
            return null;
        }
        String prefix = "rec".equals(bizType) ? "payer" : "payee";
        String name = bill.getString(prefix + "name");
        if (EmptyUtil.isEmpty(name)) {
            return required ? String.format(ResManager.loadKDString("%s：往来单位没有可匹配的名称。", "ValidAndSetMatchInfoHelper_0", "fi-cas-business"), bill.getString("billno")) : null;
        }
        QFilter filter = new QFilter("name", "=", name);
        if (orgId != null && orgId != 0L && ("bd_supplier".equals(counterpartyType) || "bd_customer".equals(counterpartyType))) {
            filter.and(new QFilter("createorg.id", "=", orgId).or("createorg", "is null", null));
        }
        DynamicObjectCollection found = QueryServiceHelper.query(counterpartyType, "id,number,name", new QFilter[]{filter});
        if (found.size() > 1) {
            return String.format(ResManager.loadKDString("%s：存在多个名称为%s的往来单位。", "ValidAndSetMatchInfoHelper_1", "fi-cas-business"), bill.getString("billno"), name);
        }
        if (found.isEmpty()) {
            return required ? String.format(ResManager.loadKDString("%s：不存在名称为%s的往来单位。", "ValidAndSetMatchInfoHelper_2", "fi-cas-business"), bill.getString("billno"), name) : null;
        }
        DynamicObject counterparty = found.get(0);
        bill.set(prefix, counterparty.getLong("id"));
        bill.set(prefix + "number", counterparty.getString("number"));
        bill.set(prefix + "type", counterpartyType);
        bill.set(prefix + "formid", counterpartyType);
        return null;
    }
}
