/*
 * Source bill type of change bills: the entity object (bos_entityobject) named by the bill's
 * source type (sourcetype, e.g. cas_paybill), kept in the reference sbilltype.
 */
package kd.fi.cas.helper;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.EmptyUtil;

public class SBillTypeHelper {

    private SBillTypeHelper() {
    }

    /** Sets sbilltype on the bills to be saved from their sourcetype; a bill without one keeps its value. */
    public static void setSBillTypeForSave(DynamicObject[] bills) {
        Set<String> types = Arrays.stream(bills).map(b -> b.getString("sourcetype"))
                .filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
        if (types.isEmpty()) {
            return;
        }
        Map<String, DynamicObject> entityObjects = BusinessDataServiceHelper.loadFromCache("bos_entityobject", "id,number,name",
                new QFilter[]{new QFilter("number", "in", types)}).values().stream()
                .collect(Collectors.toMap(o -> o.getString("number"), o -> o, (a, b) -> a));
        for (DynamicObject bill : bills) {
            DynamicObject entityObject = entityObjects.get(bill.getString("sourcetype"));
            if (entityObject != null) {
                bill.set("sbilltype", entityObject);
            }
        }
    }
}
