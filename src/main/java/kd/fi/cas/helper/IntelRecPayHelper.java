/*
 * Values returned by the intelligent receipt and payment rules (a map of field -> value). A
 * referenced value may come as an object, its id, a map holding its id, or the object written as
 * JSON text; these helpers turn it into the stored object of its entity.
 */
package kd.fi.cas.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.SerializeHelper;

public class IntelRecPayHelper {

    private static final String ORG_ENTITY = "bos_org";

    /** The id of the referenced value, null when there is none. */
    private static Long idOf(Object value, String entity) {
        if (value instanceof DynamicObject) {
            return DynamicObjectHelper.toId(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Map) {
            Object id = ((Map<?, ?>) value).get("id");
            return id == null ? null : DynamicObjectHelper.toId(id);
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.startsWith("{")) {
                DynamicObject obj = SerializeHelper.deserializeDynamicObj(entity, text);
                return obj == null ? null : DynamicObjectHelper.toId(obj.getPkValue());
            }
            if (text.matches("-?\\d+")) {
                return Long.parseLong(text);
            }
        }
        return null;
    }

    /** Replaces the value under key by the stored object of the entity it refers to (or removes it when none). */
    public static void resetObjToReturnData(Map<String, Object> returnData, String key, String entity) {
        if (returnData == null || !returnData.containsKey(key)) {
            return;
        }
        Object value = returnData.get(key);
        Long id = idOf(value, entity);
        DynamicObject stored = id == null || id == 0 ? null : BusinessDataServiceHelper.loadSingle(id, entity);
        if (stored != null) {
            returnData.put(key, stored);
        } else if (value instanceof String && ((String) value).trim().startsWith("{")) {
            returnData.put(key, SerializeHelper.deserializeDynamicObj(entity, (String) value));
        } else if (!(value instanceof DynamicObject)) {
            returnData.remove(key);
        }
    }

    /** The id of the org the rule returned under key, null when it returned none. */
    public static Long getReturnOrgId(Map<String, Object> returnData, String key) {
        return returnData == null ? null : idOf(returnData.get(key), ORG_ENTITY);
    }

    /** Sets the org the rule returned under key (whatever org entity it came as) on the bill, as a bos_org. */
    public static void setBizBillOrg(Map<String, Object> returnData, DynamicObject bill, String key) {
        Long orgId = getReturnOrgId(returnData, key);
        if (orgId == null || orgId == 0) {
            return;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, ORG_ENTITY);
        if (org != null) {
            bill.set(key, org);
            returnData.put(key, org);
        }
    }
}
