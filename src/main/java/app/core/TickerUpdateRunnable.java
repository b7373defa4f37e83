/*
 * Reads the owner's counter and, depending on the immediate flag, either applies it at once
 * through update or hands it to postUpdate.
 */
package app.core;

public final class TickerUpdateRunnable implements Runnable {

    private boolean immediate;

    private DelayedTaskOwner owner;

    public TickerUpdateRunnable(DelayedTaskOwner delayedTaskOwner, boolean immediate) {
        this.owner = delayedTaskOwner;
        this.immediate = immediate;
    }

    @Override
    public final void run() {
        int current = this.owner.counter;
        if (this.immediate) {
            this.owner.update(current);
            // Writes back the value read before update ran.
            this.owner.counter = current;
            return;
        }
        DelayedTaskOwner.postUpdate(this.owner, current);
    }
}
