/*
 * Callback contract that receives an action name with its EventPayload and may throw any
 * Throwable.
 */
package app.core;

public abstract interface ActionCallback {
    public abstract void onAction(String name, EventPayload payload)
            throws Throwable;
}
