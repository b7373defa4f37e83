/*
 * Stand-in for the billing library's product details (package o, named as the app's code writes
 * it): price, title and description.
 */
package o;

public class \u02ee\u034d {
    private final String price;
    private final String title;
    private final String description;

    \u02ee\u034d(String price, String title, String description) {
        this.price = price;
        this.title = title;
        this.description = description;
    }

    public String \u6aef() {
        return price;
    }

    public String \u02ee\u0348() {
        return title;
    }

    public String \u0203() {
        return description;
    }
}
