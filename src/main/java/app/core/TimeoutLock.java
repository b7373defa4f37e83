package app.core;

import com.gartalin.engine.VireJNI;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Fair ReentrantLock whose lock() gives up after five seconds. When the lock
 * cannot be taken in time, the stack traces of the caller and of the owning
 * thread are printed and the engine is killed.
 */

public final class TimeoutLock extends ReentrantLock {

	public TimeoutLock() {
		// A fair lock hands the lock to waiting threads in arrival order.
		super(true) ;
	}

	@Override
	public final void lock() {
		boolean free = false ;
		try {
			// Waiting stops after five seconds; an interrupt during the wait starts the wait again
			// and is kept for the caller once the lock is taken.
			free = tryLock(5, TimeUnit.SECONDS) ;
			if (!free) {
				Throwable trace = new Throwable() ;
				trace.printStackTrace() ;
				Thread owner = getOwner() ;
				if (owner != null) {
					// The same throwable is reused to print the owner's stack, after the caller's
					// stack has been printed.
					trace.setStackTrace(owner.getStackTrace()) ;
					trace.printStackTrace() ;
				}
				// The engine is killed even when no owner is found, and lock() then returns
				// without holding the lock.
				VireJNI.killEngine() ;
	}} catch (InterruptedException excp) {
			lock() ;
			Thread.currentThread().interrupt() ;
		}
}}
