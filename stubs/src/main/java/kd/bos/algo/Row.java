/*
 * Stand-in for the host platform: one row of a DataSet, its values read by field name (names match
 * without regard to case, as database column labels do). A null value reads as null, or, in a set
 * of stored objects' rows, as the getters' default (0, "").
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class Row {

    private final DataSet.Fields fields;
    private final Object[] values;

    Row(DataSet.Fields fields, Object[] values) {
        this.fields = fields;
        this.values = values;
    }

    public Object get(String field) {
        Object value = values[fields.index(field)];
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
    }

    public String getString(String field) {
        Object value = get(field);
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? (fields.unsetAsDefault ? "" : null) : value.toString();
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null && !fields.unsetAsDefault ? null : DynamicObject.toLong(value);
    }

    public Integer getInteger(String field) {
        Object value = get(field);
        return value == null && !fields.unsetAsDefault ? null : (int) DynamicObject.toLong(value);
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        return value == null && !fields.unsetAsDefault ? null : DynamicObject.toBigDecimal(value);
    }

    public Date getDate(String field) {
        return DynamicObject.toDate(get(field));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
