package app.core;

import android.app.AlertDialog;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;

import com.gartalin.techdemo.R;

/**
 * Colour row: a click shows ColorPickerView in a dialog, and pressing the new colour below the
 * picker keeps it as an ARGB int. With enableAlpha the picker shows its alpha bar.
 */
public final class ColorPickerPreference extends Preference
        implements Preference.OnPreferenceClickListener, ColorPickerCallbacks.OnColorChangedListener, View.OnClickListener {
    boolean enableAlpha = false;
    /**
     * Fallback for getPersistedInt when nothing is stored: opaque black.
     */
    private int color = 0xff000000;
    private int pickedColor;
    private View panel;
    private AlertDialog dialog;

    public ColorPickerPreference(SettingsActivity activity) {
        super(activity);
        setOnPreferenceClickListener(this);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            color = getPersistedInt(color);
        } else {
            color = ((Number) defaultValue).intValue();
            persistInt(color);
        }
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_color_picker, null);
        ColorPickerView picker = (ColorPickerView) layout.findViewById(R.id.color_picker_view);
        // Kept so onColorChanged can show each picked colour on it as it changes.
        panel = layout.findViewById(R.id.new_color_panel);
        picker.setAlphaSliderVisible(enableAlpha);
        picker.setOnColorChangedListener(this);
        picker.setColor(color, true);
        panel.setOnClickListener(this);
        dialog = new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_color_picker).setView(layout).show();
        return true;
    }

    @Override
    public void onColorChanged(int newColor) {
        pickedColor = newColor;
        panel.setBackgroundColor(newColor);
    }

    // Pressing the new colour keeps it and closes the dialog.
    @Override
    public void onClick(View view) {
        // Only this click saves; closing the dialog any other way keeps the old colour.
        color = pickedColor;
        persistInt(color);
        // Redraws the row with the new value.
        notifyChanged();
        dialog.dismiss();
    }
}
