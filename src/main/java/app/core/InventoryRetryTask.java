package app.core;

/**
 * Retries a failed inventory query once its delay has passed.
 */
final class InventoryRetryTask implements Runnable {
    private final ViewController controller;

    InventoryRetryTask(ViewController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        // There is no retry limit here; each post gives exactly one more query.
        controller.billingManager.refreshInventory();
    }
}
