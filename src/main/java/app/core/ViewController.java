/*
 * Handles the result of an inventory query for BillingManager and turns it into a JSON message for
 * the engine. It first clears the refreshing flag, then asks the result object, through a
 * reflective boolean call, whether the query failed. On failure it schedules InventoryRetryTask on
 * the manager's handler and lengthens the retry delay. On success it resets the delay and, if
 * product ids are known, collects price, title, description and purchased state for each product
 * the inventory has details for. The finished object, holding an operation and a products map, is
 * sent as a text event; a JSON error drops it.
 */
package app.core;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

import o.Ą;

final class ViewController implements Ą.InventoryListener {

    final BillingManager billingManager;

    ViewController(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    @Override
    public final void onInventoryLoaded(Object result, Object inventory) throws Throwable {
        // Cleared before any other step, so the flag is false on both the failure and success
        // paths.
        this.billingManager.refreshing = false;
        boolean failed;
        try {
            // A failing reflective call throws the target's own exception through getCause; the
            // same pattern repeats for each reflective call below.
            failed = (Boolean) ReflectionHelper.loadClass("o.\u0106").getMethod("\u02ee\u0348", null).invoke(result, null);
        } catch (Throwable e) {
            throw e.getCause();
        }
        if (failed) {
            // Retry later with a growing delay, capped at one minute.
            this.billingManager.handler.postDelayed(new InventoryRetryTask(this), this.billingManager.retryDelay);
            // Each failure posts with the current delay, then adds 1000 ms: after a success the
            // waits run 1000, 2000, 3000 ms. From 59500 the next value, 60500, is clamped to
            // 60000, which then repeats.
            this.billingManager.retryDelay = this.billingManager.retryDelay + 1000;
            if (this.billingManager.retryDelay > 60000) {
                this.billingManager.retryDelay = 60000;
            }
            return;
        }
        // A successful load resets the backoff, so the next failure waits 1000 ms again.
        this.billingManager.retryDelay = 1000;
        try {
            JSONObject message = new JSONObject();
            message.put("operation", "refresh_inventory");
            // With no product ids, nothing is sent at all, not even an empty products object.
            if (this.billingManager.productIds != null) {
                JSONObject products = new JSONObject();
                for (String productId : (HashSet<String>) this.billingManager.productIds) {
                    Object details;
                    try {
                        Object[] args = {productId};
                        details = ReflectionHelper.loadClass("o.aUx").getMethod("\u9ded", String.class).invoke(inventory, args);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    // Products the inventory returns no details for are left out of the products
                    // map.
                    if (details != null) {
                        JSONObject product = new JSONObject();
                        Object price;
                        try {
                            price = ReflectionHelper.loadClass("o.\u02ee\u034d").getMethod("\u6aef", null).invoke(details, null);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        // JSONObject.put returns the same object, so withPrice, withTitle and
                        // withDescription all refer to product.
                        JSONObject withPrice = product.put("price", price);
                        Object title;
                        try {
                            title = ReflectionHelper.loadClass("o.\u02ee\u034d").getMethod("\u02ee\u0348", null).invoke(details, null);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        JSONObject withTitle = withPrice.put("title", title);
                        Object description;
                        try {
                            description = ReflectionHelper.loadClass("o.\u02ee\u034d").getMethod("\u0203", null).invoke(details, null);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        JSONObject withDescription = withTitle.put("description", description);
                        boolean purchased;
                        try {
                            Object[] args = {productId};
                            // Purchased state is looked up on the inventory by product id, not on
                            // the details object.
                            purchased = (Boolean) ReflectionHelper.loadClass("o.aUx").getMethod("\u6aef", String.class)
                                    .invoke(inventory, args);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        withDescription.put("purchased", purchased);
                        products.put(productId, product);
                    }
                }
                message.put("products", products);
                // Sent once per load, after every product has been collected.
                EventBus.sendTextEvent("vire.engine.in_app_billing_lua", 42, message.toString());
            }
            return;
        } catch (JSONException e) {
            // A JSONException abandons the whole message; nothing is sent and the error text is
            // discarded.
            e.getMessage();
            return;
        }
    }
}
