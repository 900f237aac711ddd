/*
 * Stand-in for the host platform: begins a distributed transaction (ECSession) and sets up the one
 * now open: business type and ids, tasks, callbacks.
 */
package kd.bos.kdtx.sdk.session.ec;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.kdtx.sdk.context.DtxContext;

public final class ECGlobalSession {

    private ECGlobalSession() {
    }

    public static void begin(String name, DBRoute route, boolean newSession) {
        DtxContext.setDtxSession(new ECSession(name));
    }

    public static void setAsync(boolean async) {
        current().setAsync(async);
    }

    public static void setBusinessType(String businessType) {
        current().setBusinessType(businessType);
    }

    public static void setBusinessInfo(List<String> businessIds) {
        current().setBusinessInfo(businessIds);
    }

    public static void register(String cloud, String app, String service, Object param) {
        register(cloud, app, service, param, null, null);
    }

    public static void register(String cloud, String app, String service, Object param, String option, String extra) {
        current().register(cloud, app, service, param, option);
    }

    public static void setCallback(String key, DTXCallback callback) {
        current().setCallback(key, callback);
    }

    private static ECSession current() {
        ECSession session = DtxContext.getDtxSession();
        if (session == null) {
            throw new IllegalStateException("No distributed transaction begun");
        }
        return session;
    }
}
