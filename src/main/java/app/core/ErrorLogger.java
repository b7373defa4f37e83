/*
 * Holds a static volatile enabled flag, false at start, and a setLevel entry point.
 */
package app.core;

public class ErrorLogger {

    private static volatile boolean enabled = false;

    public static void setLevel(int level) {
    }
}
