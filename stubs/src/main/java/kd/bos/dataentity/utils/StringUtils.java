/*
 * Stand-in for the host platform: plain string checks (empty, blank, equals, split).
 */
package kd.bos.dataentity.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Splits on the separator text, dropping empty parts; null gives null. */
    public static String[] split(String text, String separator) {
        return org.apache.commons.lang3.StringUtils.splitByWholeSeparator(text, separator);
    }
}
