/*
 * Stand-in for the host platform: JSON text to and from objects (fastjson). Data entities are
 * written as their property maps, as the store prints them.
 */
package kd.bos.dataentity.serialization;

import java.util.Collection;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(plain(value));
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return json == null ? null : JSON.parseObject(json, type);
    }

    /** Data entities (also inside arrays, lists and maps) as JSON trees. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject || value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
            return Store.toJson(value);
        }
        if (value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object item : (Object[]) value) {
                array.add(plain(item));
            }
            return array;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.add(plain(item));
            }
            return array;
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject(true);
            ((Map<?, ?>) value).forEach((k, v) -> json.put(String.valueOf(k), plain(v)));
            return json;
        }
        return value;
    }
}
