/*
 * Parameters of a receipt bill operation, by name (the operation's option variables and the values
 * the operation adds).
 */
package kd.fi.cas.params;

import java.util.HashMap;
import java.util.Map;

public class ParamMap {

    private final Map<String, Object> params = new HashMap<>();

    public Map<String, Object> getParams() {
        return params;
    }

    public void put(String name, Object value) {
        params.put(name, value);
    }

    public Object get(String name) {
        return params.get(name);
    }
}
