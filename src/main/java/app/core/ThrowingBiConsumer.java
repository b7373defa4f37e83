/*
 * Two-argument untyped callback that may throw any Throwable, with the same signature as
 * PairCallback.
 */
package app.core;

public interface ThrowingBiConsumer {
	void accept(Object a, Object b) throws Throwable;
}
