/*
 * Stand-in for the host platform: the type of a DynamicObject. Its properties are learnt from the
 * objects of the run: each property set on an object of this type is added once, with a kind read
 * off its value (entry, reference, date, text, other).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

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

    /** The name shown to users: the name of the run's bos_entityobject with this number, else the number. */
    public ILocaleString getDisplayName() {
        List<DynamicObject> found = Store.find("bos_entityobject", new QFilter("number", "=", name));
        return new OrmLocaleValue(found.isEmpty() ? name : found.get(0).getString("name"));
    }

    /** The properties written when an object of this type is serialized: all of them. */
    public List<IDataEntityProperty> getJsonSerializerProperties() {
        return new ArrayList<>(properties);
    }

    /**
     * Stand-in internal: records a property the first time a value is set under its name. The kind
     * is read off the value: entry, reference (creator/modifier: the user fields), date (a Date or
     * a date text; createtime/modifytime: the stamps), time ("HH:mm"), text (a ComboProp whose choices are the
     * texts set so far), other.
     */
    public void observe(String propName, Object value) {
        IDataEntityProperty known = properties.get(propName);
        if (known instanceof ComboProp && value instanceof String) {
            ((ComboProp) known).observe((String) value);
        }
        if (value == null || known != null) {
            return;
        }
        DynamicProperty property;
        boolean dateText = value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}([ T]\\d{2}:\\d{2}(:\\d{2})?)?");
        DynamicObjectType refType = value instanceof DynamicObject ? ((DynamicObject) value).getDynamicObjectType() : null;
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectType itemType = ((DynamicObjectCollection) value).getDynamicObjectType();
            property = new EntryProp(propName, itemType == null ? new EntryType(propName) : itemType);
        } else if ("creator".equals(propName) || "modifier".equals(propName)) {
            property = "creator".equals(propName) ? new CreaterProp(propName, refType) : new ModifierProp(propName, refType);
        } else if ("createtime".equals(propName) || "modifytime".equals(propName)) {
            property = "createtime".equals(propName) ? new CreateDateProp(propName) : new ModifyDateProp(propName);
        } else if (value instanceof DynamicObject) {
            property = new BasedataProp(propName, refType);
        } else if (value instanceof Date || dateText) {
            property = value instanceof Date || ((String) value).length() > 10 ? new DateTimeProp(propName) : new DateProp(propName);
        } else if (value instanceof String && ((String) value).matches("\\d{2}:\\d{2}(:\\d{2})?")) {
            property = new TimeProp(propName);
        } else if (value instanceof String) {
            ComboProp combo = new ComboProp(propName);
            combo.observe((String) value);
            property = combo;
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
