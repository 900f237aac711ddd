/*
 * Turns a data entity written as JSON text (its property map) back into a data entity.
 */
package kd.fi.cas.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class SerializeHelper {

    private SerializeHelper() {
    }

    /**
     * A new object of the entity holding the plain values of the JSON text (nested objects and
     * lists are left out); an empty text gives null.
     */
    public static DynamicObject deserializeDynamicObj(String entity, String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        JSONObject values = JSON.parseObject(json);
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        values.forEach((name, value) -> {
            if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                obj.set(name, "id".equals(name) && value instanceof Number ? ((Number) value).longValue() : value);
            }
        });
        return obj;
    }
}
