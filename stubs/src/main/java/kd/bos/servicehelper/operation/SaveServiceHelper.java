/*
 * Stand-in for the host platform: writes objects to the in-memory store as they are (no operation,
 * no plug-ins); new objects and entry rows get their ids.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        DynamicObject[] objs = Arrays.stream(dataEntities).filter(Objects::nonNull).toArray(DynamicObject[]::new);
        Store.save(objs);
        return objs;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
