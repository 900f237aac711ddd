/*
 * Stand-in for the host platform: who runs the request. The user and org come from the data file's
 * "context" ({"userId": 1, "userName": "...", "orgId": 100}); the runner and tests load them.
 */
package kd.bos.context;

import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;

public class RequestContext {

    private static RequestContext current = new RequestContext();

    private long userId;
    private String userName = "";
    private long orgId;
    private final String traceId = UUID.randomUUID().toString();
    private String client;
    private String loginIP;

    public static RequestContext get() {
        return current;
    }

    /** Stand-in internal: a new context from the data file's "context" object (null: empty). */
    public static void load(Map<String, Object> context) {
        RequestContext ctx = new RequestContext();
        if (context != null) {
            ctx.userId = DynamicObject.toLong(context.get("userId"));
            ctx.orgId = DynamicObject.toLong(context.get("orgId"));
            Object name = context.get("userName");
            ctx.userName = name == null ? "" : name.toString();
        }
        current = ctx;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }
}
