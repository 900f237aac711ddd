/*
 * The payees or payers (base data: org, supplier, customer, user, ...) that a batch of cash bills
 * names. Pay bills name them by payeetype/payee, receipt bills by payertype/payer, agent pay bills
 * by the payee of each entry row, typed by the header payeetype (bos_user when empty). The objects
 * of each type are loaded in one call with their name and enable state.
 */
package kd.fi.cas.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.EmptyUtil;

public class RecAndPayEr {

    /**
     * The payee ("pay"), payer ("rec") or entry payee ("agent") objects of the bills, keyed by id.
     * A bill without type or id, or an id that no object of its type holds, adds nothing.
     */
    public static Map<Long, DynamicObject> getRecAndPayEr(String kind, ExtendedDataEntity[] dataEntities) {
        Map<String, Set<Long>> typeIds = new HashMap<>(4);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            if ("pay".equals(kind)) {
                add(typeIds, info.getString("payeetype"), info.getLong("payee"));
            } else if ("rec".equals(kind)) {
                add(typeIds, info.getString("payertype"), info.getLong("payer"));
            } else {
                String type = EmptyUtil.isNoEmpty(info.getString("payeetype")) ? info.getString("payeetype") : "bos_user";
                for (DynamicObject row : info.getDynamicObjectCollection("entry")) {
                    add(typeIds, type, row.getLong("payee"));
                }
            }
        }
        Map<Long, DynamicObject> result = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> entry : typeIds.entrySet()) {
            DynamicObject[] objs = BusinessDataServiceHelper.load(entry.getKey(), "id,name,enable",
                    new QFilter[]{new QFilter("id", "in", entry.getValue())});
            for (DynamicObject obj : objs) {
                result.put(obj.getLong("id"), obj);
            }
        }
        return result;
    }

    private static void add(Map<String, Set<Long>> typeIds, String type, long id) {
        if (EmptyUtil.isNoEmpty(type) && id != 0L) {
            typeIds.computeIfAbsent(type, k -> new HashSet<>()).add(id);
        }
    }
}
