/*
 * Stand-in for the host platform: plain string checks.
 */
package kd.bos.orm.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean hasLength(String text) {
        return text != null && !text.isEmpty();
    }
}
