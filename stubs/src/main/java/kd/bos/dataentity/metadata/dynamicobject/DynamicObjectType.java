/*
 * Stand-in for the host platform: the type of a DynamicObject. Its properties are learnt from the
 * objects of the run: each property set on an object of this type is added once, with a kind read
 * off its value (entry, reference, date, text, other).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public IDataEntityProperty findProperty(String name) {
        return properties.get(name);
    }

    /** Stand-in internal: records a property the first time a value is set under its name. */
    public void observe(String propName, Object value) {
        if (value == null || properties.containsKey(propName)) {
            return;
        }
        DynamicProperty property;
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectType itemType = ((DynamicObjectCollection) value).getDynamicObjectType();
            property = new EntryProp(propName, itemType == null ? new EntryType(propName) : itemType);
        } else if (value instanceof DynamicObject) {
            property = new BasedataProp(propName, ((DynamicObject) value).getDynamicObjectType());
        } else if (value instanceof Date) {
            property = new DateProp(propName);
        } else if (value instanceof String) {
            property = new TextProp(propName);
        } else {
            property = new DynamicProperty(propName);
        }
        properties.add(property);
    }

    /** Stand-in internal: the row type of the entry under that name, made on first use. */
    public DynamicObjectType entryType(String entryName) {
        IDataEntityProperty property = properties.get(entryName);
        if (property instanceof DynamicCollectionProperty) {
            return ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
        }
        EntryType itemType = new EntryType(entryName);
        properties.add(new EntryProp(entryName, itemType));
        return itemType;
    }

    @Override
    public String toString() {
        return name;
    }
}
