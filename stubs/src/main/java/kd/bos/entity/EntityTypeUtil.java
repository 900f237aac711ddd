/*
 * Stand-in for the host platform: lists the fields of an entity type that filters can name: every
 * header field, and every field of each entry as "entry.field"; the primary keys ("id") are no
 * fields a user filters on, so they are left out.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.filter.FilterField;

public class EntityTypeUtil {

    public List<FilterField> getFilterFields(DynamicObjectType type) {
        List<FilterField> fields = new ArrayList<>();
        for (IDataEntityProperty property : new ArrayList<>(type.getProperties())) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType rowType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                for (IDataEntityProperty rowProperty : new ArrayList<>(rowType.getProperties())) {
                    if (!(rowProperty instanceof DynamicCollectionProperty) && !"id".equals(rowProperty.getName())) {
                        fields.add(new FilterField(property.getName() + "." + rowProperty.getName(), rowProperty));
                    }
                }
            } else if (!"id".equals(property.getName())) {
                fields.add(new FilterField(property.getName(), property));
            }
        }
        return fields;
    }
}
