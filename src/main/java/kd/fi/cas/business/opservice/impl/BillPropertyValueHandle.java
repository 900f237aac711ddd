/*
 * Tidies the text values of a bill before it is stored: every text property of the header and of
 * its entry rows loses leading and trailing blanks, and a text property holding only blanks becomes
 * empty. The work is done by the constructor, as the operation plug-ins only create the handle.
 */
package kd.fi.cas.business.opservice.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BillPropertyValueHandle {

    public BillPropertyValueHandle(DynamicObject bill) {
        if (bill != null) {
            handle(bill);
        }
    }

    private void handle(DynamicObject obj) {
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            Object value = obj.get(property.getName());
            if (value instanceof String) {
                String trimmed = ((String) value).trim();
                if (!trimmed.equals(value)) {
                    obj.set(property.getName(), trimmed);
                }
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    handle(row);
                }
            }
        }
    }
}
