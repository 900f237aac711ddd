/*
 * Stand-in for the host platform: writes an object as JSON text, data entities as their property
 * maps.
 */
package kd.bos.login.actions;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(value);
    }
}
