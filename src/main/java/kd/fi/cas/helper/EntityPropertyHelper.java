/*
 * Property names of an entity read from its metadata (EntityMetadataCache): the header fields,
 * the fields of one entry as "entry.field" paths, the plain fields of an entry without its
 * sub-entries, and the extension fields of an object's type. Extension fields are the ones added
 * to the standard entity by an extension and carry the "ext_" key prefix.
 */
package kd.fi.cas.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class EntityPropertyHelper {

    private static final String EXT_PREFIX = "ext_";

    /** Header field names of the entity (entries left out). */
    public static Set<String> getPropertys(String entity) {
        return plainFields(EntityMetadataCache.getDataEntityType(entity));
    }

    /**
     * Fields of the entry named entryName as "entryName.field"; with an empty entry name, the
     * header fields.
     */
    public static Set<String> getEntryPropertys(String entity, String entryName) {
        if (entryName == null || entryName.isEmpty()) {
            return getPropertys(entity);
        }
        Set<String> fields = new LinkedHashSet<>();
        for (String field : plainFields(entryType(entity, entryName))) {
            fields.add(entryName + "." + field);
        }
        return fields;
    }

    /**
     * Plain field names (no sub-entries, no primary key) of the entry given by its path prefix,
     * e.g. "entry.".
     */
    public static Set<String> getEntryPropertiesWithoutSubEntry(String entity, String entryPrefix) {
        String entryName = entryPrefix.endsWith(".") ? entryPrefix.substring(0, entryPrefix.length() - 1) : entryPrefix;
        Set<String> fields = plainFields(entryType(entity, entryName));
        fields.remove("id");
        return fields;
    }

    /** Extension fields of the object's type. */
    public static Set<String> setPropsByEntityExt(DynamicObject obj) {
        Set<String> fields = new LinkedHashSet<>();
        if (obj != null) {
            for (String field : plainFields(obj.getDynamicObjectType())) {
                if (field.startsWith(EXT_PREFIX)) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static DynamicObjectType entryType(String entity, String entryName) {
        IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(entity).findProperty(entryName);
        return prop instanceof DynamicCollectionProperty
                ? ((DynamicCollectionProperty) prop).getDynamicCollectionItemPropertyType() : null;
    }

    private static Set<String> plainFields(DynamicObjectType type) {
        Set<String> fields = new LinkedHashSet<>();
        if (type != null) {
            for (IDataEntityProperty prop : type.getProperties()) {
                if (!(prop instanceof DynamicCollectionProperty)) {
                    fields.add(prop.getName());
                }
            }
        }
        return fields;
    }
}
