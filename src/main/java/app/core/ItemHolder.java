package app.core;

/**
 * Mutable holder pairing a widget's renderer with its config and two flags.
 */
public final class ItemHolder {
    public PlaybackControl renderer;
    public boolean enabled;
    public boolean visible;
    public String config;

    ItemHolder() {
    }
}
