package app.core;

/**
 * Loads a class by name for the reflective calls into the billing client.
 */
final class ReflectionHelper {
    static Class<?> loadClass(String name) throws ClassNotFoundException {
        // Also initializes the class; a missing class throws ClassNotFoundException to the caller.
        return Class.forName(name);
    }
}
