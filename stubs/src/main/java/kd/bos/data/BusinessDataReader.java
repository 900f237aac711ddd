/*
 * Stand-in for the host platform: fills the referenced data of data entities from the store: a
 * reference whose entity the store holds is replaced by a copy of the stored object (in entry rows
 * too).
 */
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;

public final class BusinessDataReader {

    private BusinessDataReader() {
    }

    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object dataEntity : dataEntities) {
            if (dataEntity instanceof DynamicObject) {
                fill((DynamicObject) dataEntity);
            }
        }
    }

    private static void fill(DynamicObject obj) {
        for (Map.Entry<String, Object> field : obj.values().entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    fill(row);
                }
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                DynamicObject stored = ref.getDataEntityType() == null ? null
                        : Store.get(ref.getDataEntityType().getName(), ref.getPkValue());
                if (stored != null) {
                    field.setValue(stored);
                }
            }
        }
    }
}
