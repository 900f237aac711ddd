/*
 * Bill statuses (billstatus) as stored, read for a batch of bills at once.
 */
package kd.fi.cas.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;

public class BillStatusHelper {

    /** The stored status of each bill, keyed by bill id; bills not stored are missing. */
    public static Map<Long, String> batchIdToStatus(String entity, Collection<Long> ids) {
        Map<Long, String> statuses = new HashMap<>();
        if (ids == null || ids.isEmpty()) {
            return statuses;
        }
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,billstatus", new QFilter[]{new QFilter("id", "in", ids)})) {
            statuses.put(row.getLong("id"), row.getString("billstatus"));
        }
        return statuses;
    }

    /** The ids of the bills whose stored status is the given one. */
    public static Set<Object> getRightStatusBatch(String entity, Collection<Long> ids, BillStatusEnum status) {
        Set<Object> right = new HashSet<>();
        batchIdToStatus(entity, ids).forEach((id, billStatus) -> {
            if (status.getValue().equals(billStatus)) {
                right.add(id);
            }
        });
        return right;
    }
}
