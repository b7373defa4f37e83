/*
 * Setup callback for a BillingManager: when a boolean read reflectively from the result is true,
 * it marks the manager enabled and, if its refreshing flag is set, clears that flag and refreshes
 * the inventory.
 */
package app.core;

import o.Ą;

final class ReadyListener implements Ą.SetupListener {
    private BillingManager owner;

    ReadyListener(BillingManager manager) {
        this.owner = manager;
    }

    @Override
    public final void onCheckResult(Object result) throws Throwable {
        try {
            if (!(((Boolean) ReflectionHelper.loadClass("o.\u0106").getMethod("\u6aef", new Class[0]).invoke(result, new Object[0])).booleanValue())) {
                return;
            }
        } catch (Throwable th) {
            throw th.getCause();
        }
        this.owner.enabled = true;
        if (this.owner.refreshing) {
            this.owner.refreshing = false;
            this.owner.refreshInventory();
        }
    }
}
