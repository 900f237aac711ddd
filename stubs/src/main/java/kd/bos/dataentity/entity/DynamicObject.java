/*
 * Stand-in for the host platform: a data entity as a property map with its entity type. A reference
 * (org, currency, ...) holds another DynamicObject with its id, an entry holds a
 * DynamicObjectCollection of rows. Paths such as "org.id" or "entry.amount" are followed through
 * references and (first) entry rows. Unset properties read as 0, false, "" or null, and an unset
 * entry reads as a new empty collection that stays on the object. Property names are matched
 * without regard to case (the first spelling set is kept).
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;

public class DynamicObject extends DataEntityBase {

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    private final DynamicObjectType type;
    private final Map<String, Object> values = new PropertyMap();
    private Object parent;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Stand-in internal: the property map itself, in the order the properties were set. */
    public Map<String, Object> values() {
        return values;
    }

    public Object getParent() {
        return parent;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object head = values.get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
            return ((DynamicObjectCollection) head).get(0).get(rest);
        }
        return null;
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
        if (type != null) {
            type.observe(name, value);
        }
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    /** The value of the type's property at the index (properties in the order first set). */
    public long getLong(int index) {
        return getLong(type.getProperties().get(index).getName());
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            return "true".equalsIgnoreCase((String) value) || "1".equals(value);
        }
        return false;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(DATE_FORMATS[0]).format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(
                type == null ? new EntryType(name) : type.entryType(name), this);
        if (name.indexOf('.') < 0) {
            set(name, rows);
        }
        return rows;
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        OrmLocaleValue locale = new OrmLocaleValue(value == null ? null : value.toString());
        if (value != null) {
            set(name, locale);
        }
        return locale;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }

    /** Properties in the order first set, found by name without regard to case. */
    private static final class PropertyMap extends LinkedHashMap<String, Object> {

        private static final long serialVersionUID = 1L;

        private final Map<String, String> spellings = new HashMap<>();

        private String spelling(Object name) {
            String known = name instanceof String ? spellings.get(((String) name).toLowerCase(Locale.ROOT)) : null;
            return known == null ? (String) name : known;
        }

        @Override
        public Object get(Object name) {
            return super.get(spelling(name));
        }

        @Override
        public boolean containsKey(Object name) {
            return super.containsKey(spelling(name));
        }

        @Override
        public Object put(String name, Object value) {
            spellings.putIfAbsent(name.toLowerCase(Locale.ROOT), name);
            return super.put(spelling(name), value);
        }

        @Override
        public void putAll(Map<? extends String, ?> map) {
            map.forEach(this::put);
        }

        @Override
        public Object remove(Object name) {
            String known = spelling(name);
            spellings.remove(known.toLowerCase(Locale.ROOT));
            return super.remove(known);
        }

        @Override
        public void clear() {
            spellings.clear();
            super.clear();
        }
    }

    // ---- conversions shared by the stand-in ----

    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        for (String format : DATE_FORMATS) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(format);
                parser.setLenient(false);
                return parser.parse(text);
            } catch (ParseException ignored) {
                // next format
            }
        }
        return null;
    }
}
