/*
 * Stand-in for the host platform: object utilities. clone makes a deep copy of a data entity
 * (entry rows and references copied too); with clearPk the copy and its entry rows lose their ids,
 * so that saving it stores a new object.
 */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;

public final class OrmUtils {

    private OrmUtils() {
    }

    public static Object clone(DynamicObject dataEntity, DynamicObjectType type, boolean onlyDbProperty, boolean clearPk) {
        DynamicObject copy = Store.copy(dataEntity);
        if (clearPk) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject obj) {
        obj.set("id", 0L);
        for (Object value : obj.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    clearIds(row);
                }
            }
        }
    }
}
