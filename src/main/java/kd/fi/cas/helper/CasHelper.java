/*
 * Small common helpers of the cash-management plug-ins: emptiness tests over any value (null,
 * blank text, empty collection/map/array, numeric zero), localized text of a property, the
 * current user, the decoded message of a failed operation, the parent entities of an entity type
 * and the cutting of a bank-check flag to the length its field holds.
 */
package kd.fi.cas.helper;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CasHelper {

    /** Length of the bank-check flag field; the full text is kept in bankcheckflag_tag. */
    private static final int FLAG_MAX_LENGTH = 255;

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0;
        }
        return false;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    /** The text of a (possibly localized) property in the current language; "" when absent. */
    public static String getLocalValue(DynamicObject obj, String prop) {
        if (obj == null) {
            return "";
        }
        Object value = obj.get(prop);
        if (value instanceof ILocaleString) {
            String text = ((ILocaleString) value).getLocaleValue();
            return text == null ? "" : text;
        }
        return value == null ? "" : value.toString();
    }

    /** The current user as a bos_user reference: the stored user, or a reference holding its id. */
    public static DynamicObject getCurrentUser() {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,number,name",
                new QFilter[]{new QFilter("id", "=", userId)});
        if (users.length > 0) {
            return users[0];
        }
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", userId);
        return user;
    }

    public static String getFailResultMsg(OperationResult result) {
        return OperateServiceHelper.decodeErrorMsg(result);
    }

    /** Names of the entities the given entity inherits from, nearest first. */
    public static Set<String> getParentEntityNames(MainEntityType entityType) {
        Set<String> names = new LinkedHashSet<>();
        String path = entityType == null ? null : entityType.getInheritPath();
        if (path != null) {
            for (String name : path.split(",")) {
                if (!name.trim().isEmpty() && !name.trim().equals(entityType.getName())) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }

    /**
     * Cuts a comma-joined bank-check flag to the field length, keeping whole flags only; a first
     * flag longer than the field is cut at the field length.
     */
    public static String subFlag(String flag) {
        if (flag == null || flag.length() <= FLAG_MAX_LENGTH) {
            return flag;
        }
        int cut = flag.lastIndexOf(',', FLAG_MAX_LENGTH);
        return cut > 0 ? flag.substring(0, cut) : flag.substring(0, FLAG_MAX_LENGTH);
    }
}
