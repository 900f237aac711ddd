/*
 * Network-control mutex for bills: a lock is keyed by (group, entity, operation, object id) and
 * kept in one in-memory map of this process. A request is granted when no live lock holds the key;
 * a release removes it. Locks taken "with lost time" expire on their own after LOST_TIME_MILLIS,
 * the others live until released.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;

public class MutexServiceHelper {

    private static final String DEFAULT_GROUP = "default_netctrl";
    private static final long LOST_TIME_MILLIS = 10 * 60 * 1000L;
    /** lock key -> time (millis) after which the lock is void */
    private static final Map<String, Long> LOCKS = new ConcurrentHashMap<>();

    private static String key(String group, String entity, String op, String id) {
        return group + "|" + entity + "|" + op + "|" + id;
    }

    private static synchronized boolean request(String group, String entity, String op, String id, long lifeMillis) {
        String key = key(group, entity, op, id);
        long now = System.currentTimeMillis();
        Long expiry = LOCKS.get(key);
        if (expiry != null && expiry > now) {
            return false;
        }
        LOCKS.put(key, lifeMillis == Long.MAX_VALUE ? Long.MAX_VALUE : now + lifeMillis);
        return true;
    }

    private static Map<String, Boolean> batch(List<String> ids, String group, String entity, String op, long life) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        if (ids != null) {
            for (String id : ids) {
                result.put(id, request(group, entity, op, id, life));
            }
        }
        return result;
    }

    public static Map<String, Boolean> batchRequest(List<String> ids, String entity, String op) {
        return batch(ids, DEFAULT_GROUP, entity, op, Long.MAX_VALUE);
    }

    public static Map<String, Boolean> batchRequest(List<String> ids, String group, String entity, String op) {
        return batch(ids, group, entity, op, Long.MAX_VALUE);
    }

    public static Map<String, Boolean> batchRequestWithLostTime(List<String> ids, String entity, String op) {
        return batch(ids, DEFAULT_GROUP, entity, op, LOST_TIME_MILLIS);
    }

    public static boolean requestWithLostTime(String id, String entity, String op) {
        return request(DEFAULT_GROUP, entity, op, id, LOST_TIME_MILLIS);
    }

    public static void release(String id, String entity, String op) {
        LOCKS.remove(key(DEFAULT_GROUP, entity, op, id));
    }

    public static void batchRelease(List<String> ids, String entity, String op) {
        batchRelease(ids, DEFAULT_GROUP, entity, op);
    }

    public static void batchRelease(List<String> ids, String group, String entity, String op) {
        if (ids != null) {
            for (String id : ids) {
                LOCKS.remove(key(group, entity, op, id));
            }
        }
    }

    /**
     * Returns the pks (as strings) of the bills whose lock was granted; each bill refused adds an
     * error to errors.
     */
    public static List<String> getRequestResultList(DynamicObject[] dataList, List<OperateErrorInfo> errors,
                                                    Map<String, Boolean> request) {
        List<String> granted = new ArrayList<>();
        for (DynamicObject data : dataList) {
            String pk = String.valueOf(data.getPkValue());
            if (!request.containsKey(pk)) {
                continue;
            }
            if (Boolean.TRUE.equals(request.get(pk))) {
                granted.add(pk);
            } else {
                OperateErrorInfo error = new OperateErrorInfo();
                error.setLevel(ErrorLevel.Error);
                error.setPkValue(data.getPkValue());
                error.setMessage(ResManager.loadKDString("单据已被其他操作锁定。", "CommonOpValidator_0", "fi-cas-opplugin"));
                errors.add(error);
            }
        }
        return granted;
    }
}
