/*
 * Wraps a call to ResourceBridge.invokeSlot with a fixed slot number, so the call can run later as
 * a Runnable.
 */
package app.core;

final class DeferredCallTask implements Runnable {
    private ResourceBridge target;
    private int slot;

    DeferredCallTask(final ResourceBridge target, final int slot_id) {
        this.target = target;
        this.slot = slot_id;
    }

    @Override
    public final void run() {
        this.target.invokeSlot(this.slot);
    }
}
