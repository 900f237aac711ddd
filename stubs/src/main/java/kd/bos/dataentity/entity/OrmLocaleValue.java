/*
 * Stand-in for the host platform: a multi-language text, language -> value; its plain value is the
 * zh_CN one, else the first one set.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class OrmLocaleValue extends LinkedHashMap<String, String> implements ILocaleString {

    public static final String DEFAULT_LANG = "zh_CN";

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        put(DEFAULT_LANG, value);
    }

    @Override
    public String get(String lang) {
        return super.get(lang);
    }

    @Override
    public String getLocaleValue() {
        String value = super.get(DEFAULT_LANG);
        if (value == null && !isEmpty()) {
            value = values().iterator().next();
        }
        return value;
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
