/*
 * Stand-in for the host platform: calls an open API. A list query ".../<entity>/getList" (or a
 * custom query API of the entity, ".../<entity>/<name>_query<what>") is answered from the store:
 * the objects of that entity that meet every condition in "data" (a key "ref_number" compares
 * ref.number, any other key the field; a list value means "in"), one page of
 * "pageSize" rows from page "pageNo". A row holds each plain field, and for a reference "ref_id",
 * "ref_number" and "ref_name". Any other path is not served.
 */
package kd.bos.openapi.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class OpenApiSdkUtil {

    private OpenApiSdkUtil() {
    }

    public static OpenApiResult invoke(String path, Map<String, Object> request) {
        String[] parts = path.split("/");
        String api = parts[parts.length - 1];
        if (parts.length < 2 || !("getList".equals(api) || api.contains("_query"))) {
            return new OpenApiResult(false, null, "Open API not served: " + path);
        }
        List<QFilter> filters = new ArrayList<>();
        Object data = request.get("data");
        if (data instanceof Map) {
            for (Map.Entry<?, ?> condition : ((Map<?, ?>) data).entrySet()) {
                String key = condition.getKey().toString();
                String field = key.endsWith("_number") ? key.substring(0, key.length() - 7) + ".number" : key;
                Object value = condition.getValue();
                filters.add(new QFilter(field, value instanceof Collection ? "in" : "=", value));
            }
        }
        List<DynamicObject> found = Store.find(parts[parts.length - 2], filters.toArray(new QFilter[0]));
        int size = request.get("pageSize") == null ? found.size() : ((Number) request.get("pageSize")).intValue();
        int from = request.get("pageNo") == null ? 0 : (((Number) request.get("pageNo")).intValue() - 1) * size;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject obj : found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()))) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (Map.Entry<String, Object> value : obj.values().entrySet()) {
                if (value.getValue() instanceof DynamicObject) {
                    DynamicObject ref = (DynamicObject) value.getValue();
                    row.put(value.getKey() + "_id", ref.getPkValue());
                    row.put(value.getKey() + "_number", ref.getString("number"));
                    row.put(value.getKey() + "_name", ref.getString("name"));
                } else if (!(value.getValue() instanceof DynamicObjectCollection)) {
                    row.put(value.getKey(), value.getValue());
                }
            }
            rows.add(row);
        }
        return new OpenApiResult(true, new ApiQueryResult(rows), null);
    }
}
