/*
 * Stand-in for the billing library's inventory (package o, named as the app's code writes it):
 * details of the asked products found in the product file, and their paid state.
 */
package o;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class aUx {
    private final HashMap<String, \u02ee\u034d> details = new HashMap<String, \u02ee\u034d>();

    aUx(List productIds, Properties products) {
        if (productIds != null)
            for (Object id : productIds)
                if (products.getProperty(id + ".title") != null)
                    details.put((String) id, new \u02ee\u034d(products.getProperty(id + ".price"),
                            products.getProperty(id + ".title"), products.getProperty(id + ".description")));
    }

    // The product's details, or null when it is unknown.
    public Object \u9ded(String productId) {
        return details.get(productId);
    }

    // Whether the product is paid.
    public Boolean \u6aef(String productId) {
        return \u0104.paid.contains(productId);
    }
}
