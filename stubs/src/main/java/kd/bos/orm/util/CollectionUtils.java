/*
 * Stand-in for the host platform: plain collection checks.
 */
package kd.bos.orm.util;

import java.util.Collection;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** True when the two collections share at least one element. */
    public static boolean containsAny(Collection<?> a, Collection<?> b) {
        if (isEmpty(a) || isEmpty(b)) {
            return false;
        }
        for (Object item : b) {
            if (a.contains(item)) {
                return true;
            }
        }
        return false;
    }
}
