/*
 * Stand-in for the host platform: multi-language resources. A text is its default (given) text,
 * with its arguments formatted in ({0}, {1}, ... and %s forms).
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        if (text.contains("%")) {
            try {
                return String.format(text, args);
            } catch (RuntimeException ignored) {
                // not a format string: fall through
            }
        }
        try {
            return new MessageFormat(text.replace("'", "''")).format(args);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
