/*
 * Stand-in for the billing library's client (package o, named as the app's code writes it), whose
 * store cannot be had here. It looks products up in the products.properties file it ships, answers
 * every product unpaid, and answers a purchase as not paid unless setPaid (a test's own call) has
 * marked that product paid.
 */
package o;

import android.app.Activity;
import android.content.Context;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

public class \u0104 {
    public interface SetupListener {
        void onCheckResult(Object result) throws Throwable;
    }

    public interface InventoryListener {
        void onInventoryLoaded(Object result, Object inventory) throws Throwable;
    }

    public interface PurchaseListener {
        void onPurchaseFinished(Object result, Object purchase) throws Throwable;
    }

    static final HashSet<String> paid = new HashSet<String>();
    private final Properties products = new Properties();

    public \u0104(Context context, String key) throws Exception {
        InputStream in = \u0104.class.getResourceAsStream("products.properties");
        if (in != null)
            try {
                products.load(in);
            } finally {
                in.close();
            }
    }

    /** For tests only: marks a product paid (true) or unpaid in the stand-in store. */
    public static void setPaid(String productId, boolean isPaid) {
        if (isPaid)
            paid.add(productId);
        else
            paid.remove(productId);
    }

    // Switch the code sets after construction; the stand-in ignores it.
    public void \u9ded(boolean enable) {
    }

    // Setup always succeeds.
    public void \u9ded(SetupListener listener) throws Throwable {
        listener.onCheckResult(new \u0106(true));
    }

    // Dispose; nothing to release.
    public void \u9ded() {
    }

    // Inventory query; with details, the listed products are looked up in the product file.
    public void \u9ded(boolean withDetails, List productIds, InventoryListener listener) throws Throwable {
        listener.onInventoryLoaded(new \u0106(true), new aUx(withDetails ? productIds : null, products));
    }

    // Purchase flow: succeeds only for a product marked paid.
    public void \u9ded(Activity activity, String productId, int requestCode, PurchaseListener listener, String payload) throws Throwable {
        boolean ok = paid.contains(productId);
        listener.onPurchaseFinished(new \u0106(ok), ok ? productId : null);
    }
}
