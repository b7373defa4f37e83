/*
 * Stand-in for the billing library's result (package o, named as the app's code writes it).
 */
package o;

public class \u0106 {
    private final boolean ok;

    \u0106(boolean ok) {
        this.ok = ok;
    }

    // True on success.
    public Boolean \u6aef() {
        return ok;
    }

    // True on failure.
    public Boolean \u02ee\u0348() {
        return !ok;
    }
}
