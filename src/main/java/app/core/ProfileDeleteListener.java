/*
 * Dialog click handler that deletes the profile shown by the owner's owner and then finishes that
 * host activity. It refuses when only one profile is left. Mode 4 marks a preset, which is
 * recorded with addPresetProfile and announced on "vire.delete_preset_profile"; any other mode
 * removes a user profile and announces it on "vire.delete_user_profile". If the deleted key was
 * the current profile in the default shared preferences, it switches to the first remaining
 * profile, or failing that to the first pending one, which is announced on
 * "vire.create_user_theme".
 */
package app.core;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.gartalin.engine.VireJNI;
import com.gartalin.techdemo.R;

import org.json.JSONObject;

final class ProfileDeleteListener
implements DialogInterface.OnClickListener
{
  private DeleteProfileListener owner;
  
  ProfileDeleteListener(DeleteProfileListener owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    VireProfileManager module = (VireProfileManager)ModuleRegistry.findModule("VireProfileManager");
    String name = this.owner.owner.title;
    String theme = this.owner.owner.theme;
    int type = this.owner.owner.mode;
    // With one profile left only a toast is shown; the activity still finishes below.
    if(module.profileCount == 1) {
      int id = R.string.cannot_delete_profile;
      try {
        AppHost activity = ActivityTracker.currentActivity;
        // Without a current activity the NullPointerException is caught and no toast appears.
        activity.runOnUiThread(new ToastShower(module, activity, "", id, 0));
      } catch(NullPointerException e) {
        e.getMessage();
      }
    }
    else {
      // Profiles are keyed as name@theme, so title "Work" with theme "dark" gives "Work@dark".
      String key = name + "@" + theme;
      if(type == 4) {
        int id = R.string.deleting_profile;
        try {
          AppHost activity = ActivityTracker.currentActivity;
          activity.runOnUiThread(new ToastShower(module, activity, name, id, 0));
        } catch(NullPointerException e) {
          e.getMessage();
        }
        module.addPresetProfile(key);
        EventBus.sendTextEvent("vire.delete_preset_profile", 0, "");
      }
      else if(module.removeProfileName(key)) {
        int id = R.string.deleting_profile;
        try {
          AppHost activity = ActivityTracker.currentActivity;
          activity.runOnUiThread(new ToastShower(module, activity, name, id, 0));
        } catch(NullPointerException e) {
          e.getMessage();
        }
        JSONObject json = new JSONObject();
        try {
          json.put("name", key);
        } catch(Exception e) {
          e.getMessage();
        }
        EventBus.sendTextEvent("vire.delete_user_profile", 42, json.toString());
      }
      // The key always contains "@", so the "" default never matches.
      if(key.equals(PreferenceManager.getDefaultSharedPreferences(module.host.context).getString("PROFILE_CURRENT", ""))) {
        JSONObject profileJson = module.getFirstProfile();
        if(profileJson == null) {
          profileJson = module.getFirstPendingProfile();
          if(profileJson != null) {
            try {
              String newName = profileJson.getString("name");
              String newTheme = profileJson.getString("theme");
              // The native theme changes before the replacement profile is recorded.
              VireJNI.eventConfigurationChange("theme", newTheme);
              module.addProfileName(newName + "@" + newTheme);
              JSONObject json = new JSONObject();
              json.put("name", newName);
              json.put("theme", newTheme);
              // old_name carries the deleted key so receivers can replace it.
              json.put("old_name", key);
              EventBus.sendTextEvent("vire.create_user_theme", 42, json.toString());
            } catch(Exception e) {
              e.getMessage();
            }
          }
        }
        else {
          try {
            String newName = profileJson.getString("name");
            String newTheme = profileJson.getString("theme");
            VireJNI.eventConfigurationChange("theme", newTheme);
            module.applyProfile(newName, newTheme, true, false);
          } catch(Exception e) {
            e.getMessage();
          }
        }
      }
    }
    // Runs in every branch, including the refused one.
    this.owner.owner.hostActivity.finish();
  }
}
