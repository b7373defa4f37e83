/*
 * Callback receiving one untyped value that may throw any Throwable.
 */
package app.core;

public interface ResultListener {
	void accept(Object data) throws Throwable;
}
