/*
 * Stand-in for the host platform: makes an object of a class named by its full name.
 */
package kd.bos.dataentity;

public final class TypesContainer {

    private TypesContainer() {
    }

    public static Object createInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Class can't be made: " + className, e);
        }
    }
}
