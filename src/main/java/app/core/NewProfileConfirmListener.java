/*
 * Handles OK in the new-profile dialog. It trims the typed name and ignores an empty one. An
 * existing name only shows an "already exists" toast. A new name is registered as name@theme and
 * made current in the default shared preferences. The code then shows a toast and sends a
 * vire.new_profile event with that name as JSON. For any non-empty name, the host activity is
 * finished afterwards.
 */
package app.core;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.gartalin.techdemo.R;

import org.json.JSONObject;

final class NewProfileConfirmListener
    implements android.content.DialogInterface.OnClickListener
{

    private ThemePreference owner;
    private EditText nameInput;
    private VireProfileManager manager;

    NewProfileConfirmListener(ThemePreference preference, EditText input, VireProfileManager manager)
    {
        owner = preference;
        nameInput = input;
        this.manager = manager;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        String name = nameInput.getText().toString().trim();
        if(name.length() > 0)
        {
            // The stored identifier is the bare name plus "@" and the owner's theme.
            String profileName = (new StringBuilder()).append(name).append("@").append(owner.theme).toString();
            // The existence check uses the bare name, while the stored name carries the @theme
            // suffix.
            if(manager.profileExists(name))
            {
                int messageId = R.string.already_exists;
                try
                {
                    // If currentActivity is null, the NullPointerException is caught and only the
                    // toast is skipped.
                    AppHost currentActivity = ActivityTracker.currentActivity;
                    currentActivity.runOnUiThread(new ToastShower(manager, currentActivity, "", messageId, 0));
                }
                catch(NullPointerException e)
                {
                    e.getMessage();
                }
            } else
            if(!profileName.equals(""))
            {
                manager.addProfileName(profileName);
                // commit writes synchronously, so PROFILE_CURRENT is stored before the event is
                // sent.
                PreferenceManager.getDefaultSharedPreferences(manager.host.context).edit().putString("PROFILE_CURRENT", profileName).commit();
                int messageId = R.string.creating_profile;
                try
                {
                    AppHost currentActivity = ActivityTracker.currentActivity;
                    // This toast gets the bare name, while the already-exists toast gets "".
                    currentActivity.runOnUiThread(new ToastShower(manager, currentActivity, name, messageId, 0));
                }
                catch(NullPointerException e)
                {
                    e.getMessage();
                }
                JSONObject jsonobject = new JSONObject();
                try
                {
                    jsonobject.put("name", profileName);
                }
                catch(Exception exception)
                {
                    // If put fails, the event still goes out, carrying "{}".
                    exception.getMessage();
                }
                EventBus.sendTextEvent("vire.new_profile", 42, jsonobject.toString());
            }
            owner.hostActivity.finish();
            return;
        } else
        {
            return;
        }
    }
}
