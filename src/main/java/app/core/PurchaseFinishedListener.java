/*
 * Handles the billing library's purchase-finished callback for a BillingManager. It clears the
 * manager's purchasing flag and decides success by calling a failure check on the result through
 * reflection. It then reports the outcome and the pending product id as a JSON text event.
 * Afterwards the pending id is cleared and the inventory refreshed, so the id must still be set
 * when this callback arrives.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

import o.Ą;

final class PurchaseFinishedListener implements Ą.PurchaseListener
{
	private BillingManager billingManager;
	
	PurchaseFinishedListener(BillingManager billingManager)
	{
		super();
		this.billingManager = billingManager;
	}
	
	@Override
    public final void onPurchaseFinished(Object result, Object purchase) throws Throwable
    {

        new StringBuilder().append("Purchase finished: ").append(result).append(", purchase: ").append(purchase);

        // This is cleared first, so the flag drops even if the check below throws.
        billingManager.purchasing = false;

        boolean ok = true;
        try {
            // the result class and its failure check are looked up by name
            Class<?> cPurchaseResult = ReflectionHelper.loadClass("o.\u0106");
            java.lang.reflect.Method isFailureMethod = cPurchaseResult.getMethod("\u02ee\u0348");
            boolean failed = (Boolean) isFailureMethod.invoke(result);
            if (failed) {
                ok = false;
                new StringBuilder().append("Error purchasing: ").append(result);
            }
        } catch (Throwable e) {
            // Rethrows the underlying cause rather than the reflection wrapper. When this happens,
            // no event is sent and the pending id is kept.
            throw e.getCause();
        }



        try {
            JSONObject js = new JSONObject();
            js.put("operation", "purchase_done");
            js.put("ok", ok);
            js.put("id", billingManager.pendingProductId);

            EventBus.sendTextEvent(
                    "vire.engine.in_app_billing_lua",
                    42,
                    js.toString()
            );
        } catch (JSONException e) {
            e.getMessage();
        }

        // теперь можно очистить
        billingManager.pendingProductId = null;

        billingManager.refreshInventory();
    }
}
