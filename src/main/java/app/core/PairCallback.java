/*
 * Callback taking two untyped arguments that may throw any Throwable.
 */
package app.core;

public interface PairCallback {
	void accept(Object a, Object b) throws Throwable;
}
