/*
 * A settings-list entry for a theme profile whose click behaviour depends on its mode. Mode 1 asks
 * for a new profile name in a dialog. Mode 5 applies the entry's theme to the profile named by its
 * title. Mode 4 applies the theme, records the name@theme pair and sends a creation event. Modes 4
 * and 5 then close the host activity. When bound in mode 4 or 5, the row also shows a delete icon
 * in its widget frame. Context resources and strings are fetched by reflection, through a class
 * whose name is built at run time from a byte table.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartalin.engine.VireJNI;
import com.gartalin.techdemo.R;

import org.json.JSONObject;

public final class ThemePreference extends Preference implements Preference.OnPreferenceClickListener
{
    /**
     * decodeLookupName() builds a class name from this table: from index 4 onward, each entry
     * adjusts the running value that produces the next character.
     */
    private static final byte[] lookupBytes = { 106, 115, -76, 42, -21, 2, -22,
            -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52, -7,
            -14, 7, -27, -4, };

    String title;

    SettingsActivity hostActivity;
    String theme;
    /**
     * Selects the click behaviour. Modes 1 (modeCreate), 5 (modeApply) and 4 are handled; any
     * other value makes a click do nothing except return true.
     */
    int mode;
    private final int modeCreate = 1;
    private final int modeApply = 5;

    private View itemView;
    private int titleColor;

    public ThemePreference(SettingsActivity activity, String title, SettingsActivity hostActivity, int mode,
                           int titleColor, String theme)
    {
        super(activity);
        this.title = title;
        this.hostActivity = hostActivity;
        this.mode = mode;
        this.titleColor = titleColor;
        this.theme = theme;

        this.setOnPreferenceClickListener(this);
        setPersistent(false);
        setEnabled(true);
    }

    protected final void onBindView(View view)
    {
        if (view == null)
        {
            return;
        }
        super.onBindView(view);
        this.itemView = view;

        // set title
        TextView titleText = (TextView) this.itemView.findViewById(android.R.id.title);
        titleText.setTextColor(this.titleColor);

        // Only modes 5 and 4 get the delete icon. Existing children of the widget frame are
        // removed first, so each bind leaves exactly one icon in the frame.
        if ((itemView != null) && ((mode == modeApply) || (mode == 4)))
        {
            LinearLayout fr = (LinearLayout) this.itemView.findViewById(android.R.id.widget_frame);
            if (fr == null)
            {
                return;
            }
            ImageView deleteButton = new ImageView(getContext());

            int n = fr.getChildCount();
            if (n > 0)
            {
                fr.removeViews(0, n);
            }
            fr.addView(deleteButton);

            Context context = getContext();
            Resources resources;
            try
            {
                // getResources is invoked on the context through the looked-up class. Any failure
                // is rethrown as its cause, without wrapping.
                resources = (Resources) Class.forName(decodeLookupName()).getMethod("getResources").invoke(context);
            }
            catch (Throwable e)
            {
                throw rethrow(e.getCause());
            }
            deleteButton.setBackgroundColor(resources.getColor(android.R.color.transparent));
            deleteButton.setOnClickListener(new DeleteProfileListener(this));
            deleteButton.setImageResource(android.R.drawable.ic_menu_delete);

            fr.setMinimumWidth(0);
            // Only the right padding is replaced, with 24 pixels. A minimum width of 0 lets the
            // frame shrink to the icon.
            fr.setPadding(fr.getPaddingLeft(), fr.getPaddingTop(), 24, fr.getPaddingBottom());
            fr.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always returns true, marking the click as consumed, whatever the mode.
     */
    public final boolean onPreferenceClick(Preference preference)
    {
        // The profile manager is found by name in the module registry. Modes 4 and 5 call it
        // directly, and mode 1 hands it to the confirm listener.
        VireProfileManager profileManager = (VireProfileManager) ModuleRegistry.findModule("VireProfileManager");
        switch (mode)
        {
            case modeCreate:
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(this.getContext());
                Context context = this.getContext();
                CharSequence message;
                try
                {
                    message = (CharSequence) Class.forName(decodeLookupName()).getMethod("getString", int.class)
                            .invoke(context, R.string.new_profile_name);
                }
                catch (Throwable e)
                {
                    throw rethrow(e.getCause());
                }
                alert.setMessage(message);
                // Set an EditText view to get user input
                final EditText input = new EditText(this.getContext());
                // Typed text passes through a LetterDigitFilter. OK hands the field and the
                // profile manager to NewProfileConfirmListener; cancel goes to
                // DismissClickListener.
                input.setFilters(new InputFilter[]{new LetterDigitFilter(this)});
                input.requestFocus();
                alert.setView(input);

                alert.setPositiveButton(android.R.string.ok, new NewProfileConfirmListener(this, input, profileManager));
                alert.setNegativeButton(android.R.string.cancel, new DismissClickListener(this));
                alert.show();
                break;
            }
            case modeApply:
            {
                // apply theme
                VireJNI.eventConfigurationChange("theme", theme);

                // do apply theme_id to profile
                profileManager.applyProfile(title, theme, false, false);

                hostActivity.finish();
                break;
            }
            // Mode 4 stores the profile as title@theme: a title "Work" with theme "dark" gives
            // "Work@dark".
            case 4:
            {
                // apply theme
                VireJNI.eventConfigurationChange("theme", theme);

                // save theme_id to profile
                profileManager.addProfileName(title + "@" + theme);

                try
                {
                    JSONObject json = new JSONObject();
                    json.put("name", title);
                    json.put("theme", theme);

                    // The event carries a JSON object with the name and theme. An exception while
                    // building or sending it is swallowed, so the activity still finishes.
                    EventBus.sendTextEvent("vire.create_user_theme", 42, json.toString());
                }
                catch (Exception e) { }

                hostActivity.finish();
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Produces 23 characters. The running value starts at 97 and is stored as the first byte.
     * After each byte, it is lowered by the next table entry (indices 4 to 25) plus 8. The String
     * constructor with high byte 0 turns each byte b into the char b & 0xFF.
     */
    private static String decodeLookupName() {
        int keyIdx = -1;
        int decryptionKey = 97;
        int lookupStartIdx = 3;
        byte[] encryptedLookupName = lookupBytes;
        byte[] decodedLookupName = new byte[23];
        if (encryptedLookupName == null) {
            decryptionKey = 97 - 22 - 8;
        }
        while (true) {
            lookupStartIdx++;
            decodedLookupName[++keyIdx] = (byte) decryptionKey;
            if (keyIdx == 22) {
                break;
            }
            decryptionKey = decryptionKey
                    - encryptedLookupName[lookupStartIdx]
                    - 8;
        }
        return new String(decodedLookupName, 0);
    }

    // throws the given throwable unchecked
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to the type variable is erased at run time, so the original throwable is thrown
        // unchanged. The method never returns; the RuntimeException return type only lets callers
        // write throw rethrow(...).
        throw (T) thrown;
    }
}
