/*
 * Engine module that connects in-app billing messages to a billing client built by reflection from
 * class o.Ą. start registers for "vire.engine.in_app_billing", constructs the client with the
 * context and an empty string, passes true to one of its methods and hands it a ReadyListener.
 * stop removes the listener, invokes the client's no-argument method and drops both references.
 * Each incoming action is turned into text and run on the current activity's UI thread by
 * BillingMessageTask. The refreshing and purchasing flags keep a refresh and a purchase from
 * overlapping, and enabled must be set for either to reach the client.
 */
package app.core;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import o.Ą;

public final class BillingManager
implements EngineModule, ActionCallback
{
  /**
   * Passed as the purchase listener when BillingMessageTask starts a purchase.
   */
  PurchaseFinishedListener helper = new PurchaseFinishedListener(this);
  private ViewController inventoryCallback = new ViewController(this);
  private ActivityTracker engine = null;
  /**
   * Set by BillingMessageTask to the id of the purchase it has just started.
   */
  String pendingProductId = null;
  boolean enabled = false;
  boolean refreshing = false;
  boolean purchasing = false;
  public Object billingClient = null;
  HashSet productIds = null;
  Handler handler = new Handler();
  int retryDelay = 1000;
  
  @Override
  public final void start(ActivityTracker engine) throws Throwable
  {
    this.engine = engine;
    engine.addListener("vire.engine.in_app_billing", this);
    Context context = engine.context;
    Object client;
    try {
      client = ReflectionHelper.loadClass("o.\u0104")
        .getDeclaredConstructor(Context.class, String.class)
        .newInstance(new Object[]{context, ""});
    } catch(Throwable e) {
      // Reflection wraps the client's exception, so getCause rethrows the client's own failure.
      throw e.getCause();
    }
    this.billingClient = client;
    try {
      ReflectionHelper.loadClass("o.\u0104").getMethod("\u9ded", boolean.class).invoke(this.billingClient, new Object[]{true});
    } catch(Throwable e) {
      throw e.getCause();
    }
    // Only an Exception from handing over the setup listener is swallowed here, so start still
    // completes; an Error still propagates.
    try {
      Object target = this.billingClient;
      ReadyListener listener = new ReadyListener(this);
      try {
        ReflectionHelper.loadClass("o.\u0104").getMethod("\u9ded", Ą.SetupListener.class).invoke(target, new Object[]{listener});
      } catch(Throwable e) {
        throw e.getCause();
      }
    }
    catch(Exception e) {
    }
  }
  
  @Override
  public final void pause()
  {
  }
  
  @Override
  public final void resume()
  {
  }
  
  @Override
  public final void stop() throws Throwable
  {
    // Must run before billingClient is cleared, because the reflective call below needs the
    // client.
    this.engine.removeListener("vire.engine.in_app_billing", this);
    try {
      ReflectionHelper.loadClass("o.\u0104").getMethod("\u9ded").invoke(this.billingClient);
    } catch(Throwable e) {
      throw e.getCause();
    }
    this.billingClient = null;
    this.engine = null;
  }
  
  @Override
  public final void onAction(String id, EventPayload payload)
  {
    // Decoded with the platform default charset.
    String json = new String(payload.data);
    // Needs a current activity, since the message task runs on that activity's UI thread.
    ActivityTracker.currentActivity.runOnUiThread(new BillingMessageTask(this, json));
  }
  
  public final void refreshInventory()
  {
    try {
      // A refresh is skipped while another refresh or a purchase is in flight.
      if(!this.refreshing && !this.purchasing) {
        // The flag is set before the enabled check and before the client call.
        this.refreshing = true;
        if(this.enabled) {
          List<String> products = null;
          if(this.productIds != null) {
            // Copies the registered ids into a list for the client.
            products = new ArrayList(this.productIds);
            for(String s : products) {
            }
          }
          try {
            // The first argument is true only when ids were registered; with none it passes false
            // and a null list.
            ReflectionHelper.loadClass("o.\u0104")
              .getMethod("\u9ded", boolean.class, List.class, Ą.InventoryListener.class)
              .invoke(this.billingClient, new Object[]{products != null, products, this.inventoryCallback});
          } catch(Throwable e) {
            throw e.getCause();
          }
        }
      }
    } catch(Throwable t) {
      // Checked throwables escape unchanged even though the method declares none.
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
