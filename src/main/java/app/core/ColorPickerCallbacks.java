package app.core;

/**
 * Callbacks of the colour picker.
 */
public final class ColorPickerCallbacks {
    /**
     * Told the picked colour, as one ARGB int, each time the picker changes it.
     */
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }
}
