/*
 * Data type of a mapped extension field (datatype of cas_billconvertfieldcfg, stored as the
 * constant's ordinal). convertValue turns a value that came from a matching rule into that type.
 */
package kd.fi.cas.enums;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum DataTypeEnum {
    TEXT, INTEGER, DECIMAL, DATE, BOOLEAN;

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    /** The data type stored under that ordinal, or null for an unknown one. */
    public static DataTypeEnum getDataTypeByOrdinal(int ordinal) {
        DataTypeEnum[] types = values();
        return ordinal >= 0 && ordinal < types.length ? types[ordinal] : null;
    }

    /**
     * The value converted to the data type stored under that ordinal. Null stays null; an unknown
     * data type keeps the value as it is; a value that can't be converted is an error naming the
     * target field.
     */
    public static Object convertValue(String fieldName, int dataType, Object value) {
        DataTypeEnum type = getDataTypeByOrdinal(dataType);
        if (value == null || type == null) {
            return value;
        }
        String text = value.toString().trim();
        try {
            switch (type) {
                case TEXT:
                    return value.toString();
                case INTEGER:
                    return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(text).longValueExact();
                case DECIMAL:
                    return value instanceof BigDecimal ? value : new BigDecimal(text);
                case DATE:
                    return toDate(value, text);
                default:
                    return value instanceof Boolean ? value : "true".equalsIgnoreCase(text) || "1".equals(text);
            }
        } catch (RuntimeException | ParseException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段%1$s：值“%2$s”不是%3$s类型。",
                    "DataTypeEnum_0", "fi-cas-common"), fieldName, value, type.name()));
        }
    }

    private static Date toDate(Object value, String text) throws ParseException {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        ParseException failure = null;
        for (String pattern : DATE_PATTERNS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                return format.parse(text);
            } catch (ParseException e) {
                failure = e;
            }
        }
        throw failure;
    }
}
