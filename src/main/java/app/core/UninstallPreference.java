/*
 * A settings row for one app. A click shows a confirmation made of resource text, the app label
 * and "?". Yes goes to UninstallConfirmListener, which sends the uninstall event, and Cancel goes
 * to NoOpClickListener. The resource text comes from reflective getString on a class whose name
 * decode rebuilds from DATA.
 */
package app.core;

import android.preference.Preference;

import com.gartalin.techdemo.R;

public final class UninstallPreference extends Preference
    implements android.preference.Preference.OnPreferenceClickListener
{

    /**
     * Input for decode. Only bytes 4 through 25 are read.
     */
    private static final byte[] DATA = {96, -22, 124, -79, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14,
            62, -29, -52, -7, -14, 7, -27, -4};

    /**
     * Hosts the dialog and the string lookup. activity is stored separately and is what the
     * confirm listener finishes.
     */
    private SettingsActivity context;
    private String appLabel;
    /**
     * Read by UninstallConfirmListener to fill the event's package_name.
     */
    String packageName;
    SettingsActivity activity;

    public UninstallPreference(SettingsActivity host, String label, String packageId, SettingsActivity target)
    {
        super(host);
        context = host;
        appLabel = label;
        packageName = packageId;
        activity = target;
        setOnPreferenceClickListener(this);
        setPersistent(false);
        setEnabled(true);
    }

    @Override
    public final boolean onPreferenceClick(Preference preference)
    {
        try
        {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
            SettingsActivity host = context;
            int messageId = R.string.uninstall_application;
            String message;
            try
            {
                Object[] args = {messageId};
                message = (String) Class.forName(decode()).getMethod("getString", int.class).invoke(host, args);
            }
            catch(Throwable e)
            {
                // Unwraps the reflective failure to getString's own exception, which the outer
                // catch passes through.
                throw e.getCause();
            }
            builder.setMessage((new StringBuilder()).append(message).append(" ").append(appLabel).append("?").toString());
            builder.setPositiveButton(android.R.string.yes, new UninstallConfirmListener(this));
            builder.setNegativeButton(android.R.string.cancel, new NoOpClickListener(this));
            builder.show();
            // Returning true marks the click as handled once the dialog is shown.
            return true;
        }
        catch(Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    // Rebuilds a string from the encoded bytes in DATA.
    private static String decode()
    {
        // pos is incremented as each byte is written. The loop ends after out[22], having used
        // data[4] through data[25]. Each step subtracts the byte and 8.
        int index = 0 + 4;
        byte[] data = DATA;
        int value = 97;
        int pos = 0;
        byte[] out = new byte[23];
        if(data == null)
        {
            index++;
            value = 23 - 97 - 8;
        }
        while(true)
        {
            out[pos++] = (byte) value;
            if(pos == 23)
            {
                return new String(out, 0);
            }
            byte b = data[index];
            index++;
            value = value - b - 8;
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
