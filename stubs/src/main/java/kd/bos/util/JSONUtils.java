/*
 * Stand-in for the host platform: reads JSON text into an object of the given class (fastjson).
 */
package kd.bos.util;

import com.alibaba.fastjson.JSON;

public final class JSONUtils {

    private JSONUtils() {
    }

    public static <T> T cast(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
