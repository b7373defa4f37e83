/*
 * Handles the reset confirmation. It opens the "instanced" preferences in private mode through a
 * reflective getSharedPreferences call on the settings activity, sets "configured" to false and
 * commits the change. It then finishes the host's activity. The class used for the reflective
 * lookup is named by bytes rebuilt in place from encodedPrefsName, and failures are unwrapped to
 * their cause and rethrown unchecked.
 */
package app.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.lang.reflect.Method;

final class ResetConfigClickListener implements DialogInterface.OnClickListener {
    /**
     * Delta table read by the loop in onClick from index 4 through 25, its last entry.
     */
    private static final byte[] encodedPrefsName = {69, 73, -115, -65, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4};
    private DialogOwner host;
    ResetConfigClickListener(DialogOwner host) {
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        try {
            // Marks the launcher as not configured, then closes the activity
            SettingsActivity settings = this.host.owner;
            SharedPreferences preferences;
            try {
                Object context = settings;
                Object[] args = new Object[2];
                args[0] = "instanced";
                args[1] = Context.MODE_PRIVATE;
                byte[] encoded = encodedPrefsName;
                // The loop writes 23 bytes. The first is 97, and each following byte adds
                // encoded[offset] - 8 to the one before. offset starts at 3 but is incremented
                // before use, so the first delta comes from index 4.
                int count = 0;
                int value = 97;
                int offset = 3;
                byte[] className = new byte[23];
                if (encoded == null) {
                    value = 22 + 3 - 8;
                }
                while (true) {
                    className[count] = (byte) value;
                    int current = count;
                    offset++;
                    count++;
                    // current holds the index just written, so the lookup runs once all 23 bytes,
                    // indices 0 to 22, are filled.
                    if (current == 22) {
                        Method getSharedPreferences = Class.forName(new String(className, 0))
                                .getMethod("getSharedPreferences", String.class, int.class);
                        preferences = (SharedPreferences) getSharedPreferences.invoke(context, args);
                        break;
                    }
                    value = value + encoded[offset] - 8;
                }
            } catch (Throwable e) {
                // This unwraps the reflective failure so the outer catch sees the underlying
                // exception.
                throw e.getCause();
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("configured", false);
            // commit writes synchronously, so the flag is stored before the activity finishes.
            editor.commit();

            this.host.activity.finish();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Lets checked exceptions pass through a method that does not declare them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
