/*
 * Stand-in for the host platform: the rows of an open-API list query.
 */
package kd.bos.openapi.api.result;

import java.util.List;
import java.util.Map;

public class ApiQueryResult {

    private final List<Map<String, Object>> rows;

    public ApiQueryResult(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
