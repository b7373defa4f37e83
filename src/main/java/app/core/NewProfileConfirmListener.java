package app.core;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Creates a profile from typed text when the new-profile dialog is confirmed.
 */
final class NewProfileConfirmListener
    implements android.content.DialogInterface.OnClickListener
{

    private ThemePreference owner;
    private EditText nameInput;
    private VireProfileManager profileManager;

    NewProfileConfirmListener(ThemePreference preference, EditText input, VireProfileManager manager)
    {
        owner = preference;
        nameInput = input;
        profileManager = manager;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Surrounding whitespace is dropped, so a name of only blanks is ignored.
        String s = nameInput.getText().toString().trim();
        if(s.length() > 0)
        {
            VireProfileManager manager = profileManager;
            // The stored identifier is the bare name plus "@" and the owner's domain.
            String s1 = (new StringBuilder()).append(s).append("@").append(owner.theme).toString();
            // The existence check uses the bare name, not the suffixed identifier.
            if(manager.profileExists(s))
            {
                int messageId = CanvasRenderer.already_exists;
                try
                {
                    AppHost currentActivity = ActivityTracker.currentActivity;
                    currentActivity.runOnUiThread(new ToastShower(manager, currentActivity, "", messageId, 0));
                }
                catch(NullPointerException e)
                {
                    // A null current activity only skips the toast; the flow continues.
                    e.getMessage();
                }
            } else
            if(!s1.equals(""))
            {
                manager.addProfileName(s1);
                // commit() writes synchronously, so the new profile is current before the event
                // fires.
                PreferenceManager.getDefaultSharedPreferences(manager.host.context).edit().putString("PROFILE_CURRENT", s1).commit();
                int messageId = CanvasRenderer.creating_profile;
                try
                {
                    AppHost currentActivity = ActivityTracker.currentActivity;
                    currentActivity.runOnUiThread(new ToastShower(manager, currentActivity, s, messageId, 0));
                }
                catch(NullPointerException e)
                {
                    e.getMessage();
                }
                JSONObject jsonobject = new JSONObject();
                try
                {
                    jsonobject.put("name", s1);
                }
                catch(Exception exception)
                {
                    exception.getMessage();
                }
                EventBus.sendTextEvent("vire.new_profile", 42, jsonobject.toString());
            }
            // The host activity closes both when the profile is created and when it already
            // exists; only blank input keeps it open.
            owner.hostActivity.finish();
            return;
        } else
        {
            return;
        }
    }
}
