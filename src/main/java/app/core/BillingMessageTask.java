/*
 * Runnable that parses one billing message as JSON and acts on its "operation" field. "purchase"
 * starts a purchase through the client, "refresh_inventory" asks the manager to refresh, and
 * "register_products" adds ids to the manager's set and then refreshes. It reads and writes the
 * manager's flags directly, and an unknown operation does nothing.
 */
package app.core;

import android.app.Activity;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import o.Ą;

final class BillingMessageTask
implements Runnable
{
  private BillingManager manager;
  private String json;
  
  BillingMessageTask(BillingManager manager, String json)
  {
    this.manager = manager;
    this.json = json;
  }
  
  @Override
  public final void run()
  {
    try {
      try {
        JSONObject json = new JSONObject(this.json);
        String operation = json.getString("operation");
        if(operation.equals("purchase")) {
          // A missing "id" throws JSONException, which ends the message below.
          String productId = json.getString("id");
          BillingManager manager = this.manager;
          AppHost activity = ActivityTracker.currentActivity;
          // A purchase starts only when billing is enabled, an activity exists and nothing is in
          // flight; otherwise the request is dropped without notice.
          if(manager.enabled && (activity != null) && !manager.purchasing && !manager.refreshing) {
            // Set before the client call, so later purchase or refresh messages are refused while
            // this one runs.
            manager.purchasing = true;
            manager.pendingProductId = productId;
            Object client = manager.billingClient;
            PurchaseFinishedListener helper = manager.helper;
            try {
              ReflectionHelper.loadClass("o.\u0104")
                .getMethod("\u9ded", Activity.class, String.class, int.class, Ą.PurchaseListener.class, String.class)
                .invoke(client, new Object[]{activity, productId, 16, helper, ""});
            } catch(Throwable e) {
              throw e.getCause();
            }
          }
        }
        else if(operation.equals("refresh_inventory")) {
          this.manager.refreshInventory();
        }
        else if(operation.equals("register_products")) {
          JSONArray products = json.getJSONArray("products");
          // The set is created on first registration; duplicates collapse, so registering
          // ["a","b"] and then ["b","c"] leaves three ids.
          if(this.manager.productIds == null)
            this.manager.productIds = new HashSet();
          for(int i = 0; i < products.length(); i++) {
            String productId = products.getString(i);
            this.manager.productIds.add(productId);
          }
          this.manager.refreshInventory();
        }
      }
      catch(JSONException e) {
        // Malformed JSON or a missing key ends the message with no action.
        e.getMessage();
      }
    }
    catch(Throwable t) {
      // Any other throwable is rethrown unchecked.
      throw sneakyThrow(t);
    }
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T)thrown;
  }
}
