/*
 * Stand-in for the host platform: writes data entities straight to the store (no operation, no
 * plug-ins); new objects and rows get their ids.
 */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;

public final class BusinessDataWriter {

    private BusinessDataWriter() {
    }

    public static void save(DynamicObjectType type, DynamicObject[] dataEntities) {
        Store.save(dataEntities);
    }
}
