/*
 * Stores the action payload as a string in result, then releases ready for a waiting thread.
 */
package app.core;

import java.util.concurrent.Semaphore;

final class ViewTree implements ActionCallback {
	String result = null;
	Semaphore ready = new Semaphore(0);
	@Override
	public void onAction(String id, EventPayload d) {
		result = new String(d.data);
		ready.release();
	}
}
