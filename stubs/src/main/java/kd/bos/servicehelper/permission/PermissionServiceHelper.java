/*
 * Stand-in for the host platform: permissions. The users holding a role are read from the run's
 * role assignments: objects of "perm_userrole" with the references "user" and "role".
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static List<Long> getUsersByRoleID(String roleId) {
        List<Long> users = new ArrayList<>();
        for (DynamicObject assignment : Store.find("perm_userrole", new QFilter("role", "=", roleId))) {
            long user = assignment.getLong("user");
            if (user != 0L && !users.contains(user)) {
                users.add(user);
            }
        }
        return users;
    }
}
