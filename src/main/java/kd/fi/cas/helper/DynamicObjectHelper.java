/*
 * Value helpers on DynamicObjects: the id of a referenced object, setting a value (always, only
 * when the property is still empty, or as a reference by id) and cutting a text value to the
 * maximum length of its text property.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;

public class DynamicObjectHelper {

    /** The id of the object referenced by prop, 0 when nothing is referenced. */
    public static Long getPk(DynamicObject obj, String prop) {
        return obj == null ? 0L : toId(obj.get(prop));
    }

    /** An id given as a number, numeric text or the object itself; 0 for anything else. */
    static long toId(Object value) {
        if (value instanceof DynamicObject) {
            return toId(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value == null ? "" : value.toString().trim();
        return text.matches("-?\\d+") ? Long.parseLong(text) : 0L;
    }

    public static void setValue(DynamicObject obj, String prop, Object value) {
        if (obj != null) {
            obj.set(prop, value);
        }
    }

    /** Sets the value only when the property holds nothing yet (null, blank, zero). */
    public static void setValueIfAbsent(DynamicObject obj, String prop, Object value) {
        if (obj != null && CasHelper.isEmpty(obj.get(prop))) {
            obj.set(prop, value);
        }
    }

    /**
     * Sets a reference property from a referenced object or from an id; an id is kept as the
     * reference when the source is a bare id.
     */
    public static void setValueId(DynamicObject obj, String prop, Object value) {
        if (obj == null) {
            return;
        }
        if (value == null || value instanceof DynamicObject) {
            obj.set(prop, value);
            return;
        }
        long id = DynamicObjectHelper.toId(value);
        DynamicObject current = obj.getDynamicObject(prop);
        if (current != null && DynamicObjectHelper.toId(current.getPkValue()) == id) {
            return;
        }
        DynamicObject ref = new DynamicObject(current != null ? current.getDynamicObjectType()
                : ((BasedataProp) obj.getDataEntityType().getProperties().get(prop)).getComplexType());
        ref.set("id", id);
        obj.set(prop, id == 0 ? null : ref);
    }

    public static void setValueIdIfAbsent(DynamicObject obj, String prop, Object value) {
        if (obj != null && CasHelper.isEmpty(obj.get(prop))) {
            setValueId(obj, prop, value);
        }
    }

    /** Cuts the text of prop to the maximum length of its text property. */
    public static void subStringPropMaxLenth(DynamicObject obj, String prop) {
        if (obj == null) {
            return;
        }
        String value = obj.getString(prop);
        IDataEntityProperty property = obj.getDataEntityType().getProperties().get(prop);
        if (property instanceof TextProp) {
            int max = ((TextProp) property).getMaxLenth();
            if (max > 0 && value.length() > max) {
                obj.set(prop, value.substring(0, max));
            }
        }
    }
}
