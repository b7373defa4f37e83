package app.core;

/**
 * Mutable holder pairing a CanvasRenderer config with a title and two flags.
 */
public final class ItemHolder {
    public CanvasRenderer config;
    public boolean enabled;
    public boolean selected;
    String title;

    ItemHolder() {
    }
}
