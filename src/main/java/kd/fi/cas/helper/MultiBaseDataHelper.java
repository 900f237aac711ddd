/*
 * Values of multi-select base-data properties: a collection of rows, each holding one selected
 * object in fbasedataid (and its id in fbasedataid_id).
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MultiBaseDataHelper {

    /** A new value for the multi-select property of the object, selecting the given objects. */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject obj, String prop, DynamicObject[] selected) {
        IDataEntityProperty property = obj.getDynamicObjectType().getProperties().get(prop);
        DynamicObjectType rowType = property instanceof DynamicCollectionProperty
                ? ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType() : null;
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, obj);
        if (selected != null) {
            for (DynamicObject item : selected) {
                if (item != null) {
                    DynamicObject row = rows.addNew();
                    row.set("fbasedataid", item);
                    row.set("fbasedataid_id", item.getPkValue());
                }
            }
        }
        return rows;
    }
}
