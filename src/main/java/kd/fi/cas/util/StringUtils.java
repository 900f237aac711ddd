/*
 * Text helpers of the cash application.
 */
package kd.fi.cas.util;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.stream.Collectors;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /** Puts the arguments into the {0}, {1}... places of the message. */
    public static String formatMessage(String message, Object... args) {
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        return new MessageFormat(message.replace("'", "''")).format(args);
    }

    /** The parts joined with the separator, e.g. joinKeyString(".", "entry", "state") gives "entry.state". */
    public static String joinKeyString(String separator, String... parts) {
        return String.join(separator, parts);
    }

    /**
     * The values as an SQL list for an "in" clause, e.g. "(1,2,3)"; texts are quoted. An empty set
     * gives "(null)", which matches no row.
     */
    public static String setToString(Collection<?> values) {
        if (values == null || values.isEmpty()) {
            return "(null)";
        }
        return values.stream()
                .map(v -> v instanceof Number ? v.toString() : "'" + String.valueOf(v).replace("'", "''") + "'")
                .collect(Collectors.joining(",", "(", ")"));
    }
}
