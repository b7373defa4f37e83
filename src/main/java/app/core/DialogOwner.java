/*
 * Preference row that shows a confirmation dialog for one of two reset actions when clicked,
 * chosen by resetType. The constructor makes the row its own click listener and marks it
 * non-persistent, so a click stores no value. onPreferenceClick gets the message text through a
 * reflective getString(int) call on the activity, using a class name built by decode. It then adds
 * a confirm listener for that reset type and a ResetCancelListener. Checked exceptions from
 * reflection leave through rethrow without being declared.
 */
package app.core;

import android.app.AlertDialog;
import android.preference.Preference;

import com.gartalin.techdemo.R;

public final class DialogOwner extends Preference implements Preference.OnPreferenceClickListener {

    /**
     * Read only by decode; each output character comes from the previous one and the next entry of
     * this table.
     */
    private static final byte[] encodedNames = {81, -63, 94, 106, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52, -7, -14, 7, -27, -4};

    final String[] profileKeys = {"PROFILE_NAMES", "PROFILE_CURRENT", "PRESET_PROFILES"};

    SettingsActivity activity;

    private int resetType;

    SettingsActivity owner;

    public DialogOwner(SettingsActivity activity, int resetType, SettingsActivity owner) {
        super(activity);
        this.activity = activity;
        this.resetType = resetType;
        this.owner = owner;
        setOnPreferenceClickListener(this);
        setPersistent(false);
        setEnabled(true);
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        try {
            // 0 selects the reset-all dialog and 1 the settings-reset dialog; any other value
            // shows nothing but still reports the click as handled.
            if (this.resetType == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                SettingsActivity context = this.activity;
                int reset_all_settings = R.string.reset_all_settings;
                CharSequence message;
                try {
                    Object[] args = {reset_all_settings};
                    message = (CharSequence) Class.forName(decode(-1)).getMethod("getString", int.class).invoke(context, args);
                } catch (Throwable e) {
                    // invoke wraps exceptions thrown by getString in InvocationTargetException;
                    // getCause unwraps it, so callers see the original exception.
                    throw e.getCause();
                }
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.yes, new ResetAllConfirmListener(this));
                builder.setNegativeButton(android.R.string.cancel, new ResetCancelListener(this));
                builder.show();
            } else if (this.resetType == 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                SettingsActivity context = this.activity;
                int reset_settings = R.string.reset_settings;
                CharSequence message;
                try {
                    Object[] args = {reset_settings};
                    message = (CharSequence) Class.forName(decode(-1)).getMethod("getString", int.class).invoke(context, args);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.yes, new ResetConfigClickListener(this));
                builder.setNegativeButton(android.R.string.cancel, new ResetCancelListener(this));
                builder.show();
            }
            return true;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Builds a 23-character name from the encoded byte table, starting at the given offset.
    private static String decode(int offset) {
        int value = 97;
        // The index is raised before the table is read, so the first entry used is offset + 5;
        // decode(-1) begins at entry 4.
        int index = offset + 4;
        byte[] data = encodedNames;
        int position = 0;
        byte[] out = new byte[23];
        if (data == null) {
            value = 3 - 97 - 8;
        }
        while (true) {
            index++;
            // The first character is always 97; each later one is the previous int value minus the
            // current table entry minus 8, stored as its low byte.
            out[position] = (byte) value;
            // Stops after filling position 22, so exactly 23 bytes are produced from 22 table
            // entries.
            if (position == 22) {
                // With a high byte of 0, each char equals its byte taken as 0 to 255.
                return new String(out, 0);
            }
            position++;
            value = value - data[index] - 8;
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure leaves this cast unchecked, so the throwable escapes unchanged; callers write
        // throw rethrow(x) so Java treats the statement as ending the method.
        throw (T) thrown;
    }
}
