/*
 * Runnable that calls DelayedTaskOwner.performUpdate with a fixed owner and index when run.
 */
package app.core;

final class UpdateTask implements Runnable {
	private DelayedTaskOwner owner;
	private int index;
	UpdateTask(DelayedTaskOwner owner, int index) {
		this.owner = owner;
		this.index = index;
	}
	@Override
	public void run() {
		DelayedTaskOwner.performUpdate(owner, index);
	}
}
