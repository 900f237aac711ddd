/*
 * Stand-in for the host platform: users, read from the store's "bos_user" objects. A user is
 * enabled when its "enable" is set (true or "1"); an unknown user is not.
 */
package kd.bos.servicehelper.user;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static Map<Long, Boolean> isUserEnable(List<Long> userIds) {
        Map<Long, Boolean> enabled = new LinkedHashMap<>();
        for (Long userId : userIds) {
            DynamicObject user = Store.get("bos_user", userId);
            enabled.put(userId, user != null && user.getBoolean("enable"));
        }
        return enabled;
    }
}
