/*
 * Drives the profile settings page and the profile manager module under Robolectric. Each test
 * starts the launcher, feeds profile state in as "vire.profile" events, registers a "profiles"
 * menu and clicks rows of freshly built settings screens. Results are read from the default shared
 * preferences, the latest toast and the engine lines EngineOutput captured. The main looper is
 * idled after each click and confirm, so posted work has run before any assert.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.gartalin.techdemo.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    private ActivityController<AppHost> controller;
    private SharedPreferences prefs;
    private VireProfileManager manager;

    @Before
    public void start() {
        // Cleared before the launcher is built, so its setup lines can be matched but nothing from
        // an earlier test can.
        EngineOutput.clear();
        controller = Robolectric.buildActivity(AppHost.class).setup();
        prefs = PreferenceManager.getDefaultSharedPreferences(controller.get());
        manager = (VireProfileManager) ModuleRegistry.findModule("VireProfileManager");
        // These events give every test its starting state: two user profiles, a count of two and
        // Home@Beach current. The later set_current_profile wins over the set_profile calls, as
        // engineProfileEventsAndSettingsReachTheModule checks.
        profile("{\"action\":\"set_profile\",\"name\":\"Home@Beach\"}");
        profile("{\"action\":\"set_profile\",\"name\":\"Work@City\"}");
        profile("{\"action\":\"set_current_profile\",\"name\":\"Home\",\"theme\":\"Beach\"}");
        profile("{\"action\":\"set_profile_count\",\"count\":2}");
        // Row order fixes the indexes used below: 0 creates a profile of theme Beach, 1 and 2 are
        // the user profiles, 3 is the preset Snow, 4 saves a backup and 5 restores one.
        SettingsActivity.registerMenu("profiles", "{\"menu_title\":\"Profiles\",\"per_instance\":false,\"menu_items\":["
                + "{\"type\":\"ProfileSetting\",\"name\":\"New\",\"theme\":\"Beach\",\"item_type\":1},"
                + "{\"type\":\"ProfileSetting\",\"name\":\"Home\",\"theme\":\"Beach\",\"item_type\":5},"
                + "{\"type\":\"ProfileSetting\",\"name\":\"Work\",\"theme\":\"City\",\"item_type\":5},"
                + "{\"type\":\"ProfileSetting\",\"name\":\"Snow\",\"theme\":\"Alps\",\"item_type\":4},"
                + "{\"type\":\"BackupSetting\",\"item_type\":0},{\"type\":\"BackupSetting\",\"item_type\":1}]}");
    }

    @After
    public void stop() {
        // registerMenu is static, so the menu set in start is registered again here, with an empty
        // description, before the next test runs.
        SettingsActivity.registerMenu("profiles", "");
        controller.pause().stop().destroy();
    }

    private static void profile(String json) {
        EventBus.dispatchEvent("vire.profile", 42, json.getBytes());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a new settings screen on each call, so rows reflect the current preferences. Indexes
     * follow the menu JSON and stay put after a delete, as delete(3) still reaching Snow shows.
     */
    private static Preference row(int index) {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("settings_key", "profiles"))
                .setup().get().getPreferenceScreen().getPreference(index);
    }

    private static void click(Preference row) {
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        idle();
    }

    private static void confirm() {
        // Precondition: the step before must have opened a dialog, or this throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void newProfile(String name) {
        click(row(0));
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
        confirm();
    }

    private void delete(int index) {
        Preference row = row(index);
        // Inflates the row with null arguments. The first child of its widget frame is the delete
        // control, and confirm answers the question it asks.
        LinearLayout frame = row.getView(null, null).findViewById(android.R.id.widget_frame);
        frame.getChildAt(0).performClick();
        confirm();
    }

    private String text(int id) {
        return controller.get().getString(id);
    }

    @Test
    public void newProfileIsCreatedAndMadeCurrent() {
        // The New row's theme is Beach, so "Trip 2" is stored, made current and sent to the engine
        // as Trip 2@Beach.
        newProfile("Trip 2");
        assertEquals("Trip 2@Beach", prefs.getString("PROFILE_CURRENT", ""));
        assertTrue(prefs.getString("PROFILE_NAMES", "").contains("\"Trip 2@Beach\""));
        assertEquals(text(R.string.creating_profile), ShadowToast.getTextOfLatestToast());
        assertNotNull(EngineOutput.last("sendEvent vire.new_profile 42 {\"name\":\"Trip 2@Beach\"}"));

        // "Home" becomes Home@Beach, which exists since setup, so it is refused. "Bad!" is refused
        // too, and only one new_profile event is sent across all three attempts.
        newProfile("Home");
        assertEquals(text(R.string.already_exists), ShadowToast.getTextOfLatestToast());
        newProfile("Bad!");
        assertEquals("Trip 2@Beach", prefs.getString("PROFILE_CURRENT", ""));
        assertEquals(1, EngineOutput.find("sendEvent vire.new_profile").size());
    }

    @Test
    public void profileIsAppliedAndPresetBecomesUserProfile() {
        click(row(2));
        assertEquals("Work@City", prefs.getString("PROFILE_CURRENT", ""));
        assertNotNull(EngineOutput.last("eventConfigurationChange theme City"));
        assertTrue(EngineOutput.last("sendEvent vire.apply_profile 42 ").contains("\"name\":\"Work@City\""));

        // Applying the preset Snow switches to theme Alps and also makes it a user profile, sent
        // as create_user_theme with the name and theme apart.
        click(row(3));
        assertNotNull(EngineOutput.last("eventConfigurationChange theme Alps"));
        assertTrue(prefs.getString("PROFILE_NAMES", "").contains("\"Snow@Alps\""));
        assertNotNull(EngineOutput.last("sendEvent vire.create_user_theme 42 {\"name\":\"Snow\",\"theme\":\"Alps\"}"));
    }

    @Test
    public void deletingCurrentProfileAppliesNextOneButLastIsKept() {
        // Removing the current Home@Beach leaves Work@City alone, and Work@City is then applied
        // with a delete flag in its apply_profile payload.
        delete(1);
        assertEquals("[\"Work@City\"]", prefs.getString("PROFILE_NAMES", ""));
        assertNotNull(EngineOutput.last("sendEvent vire.delete_user_profile 42 {\"name\":\"Home@Beach\"}"));
        assertEquals("Work@City", prefs.getString("PROFILE_CURRENT", ""));
        assertTrue(EngineOutput.last("sendEvent vire.apply_profile 42 ").contains("\"delete\":true"));

        // A deleted preset goes into PRESET_PROFILES, not PROFILE_NAMES, and its engine event
        // carries type 0 rather than 42.
        delete(3);
        assertTrue(prefs.getString("PRESET_PROFILES", "").contains("\"Snow@Alps\""));
        assertNotNull(EngineOutput.last("sendEvent vire.delete_preset_profile 0 "));

        // With the engine's count at one, deleting Work, the last user profile, is refused with a
        // toast and nothing changes.
        profile("{\"action\":\"set_profile_count\",\"count\":1}");
        delete(2);
        assertEquals(text(R.string.cannot_delete_profile), ShadowToast.getTextOfLatestToast());
        assertEquals("[\"Work@City\"]", prefs.getString("PROFILE_NAMES", ""));
    }

    @Test
    public void engineProfileEventsAndSettingsReachTheModule() {
        assertEquals(2, manager.profileCount);
        assertEquals("Home@Beach", manager.getCurrentProfile());
        profile("{\"action\":\"set_profile\",\"name\":\"Work@City\"}");
        assertEquals("Work@City", manager.getCurrentProfile());

        // Imported keys get the "__engine_config__" prefix and reach the engine as configuration
        // changes. The export then holds the prefixed keys and no PROFILE_ key.
        manager.importSettings("{\"settings\":[{\"key\":\"hidden_status_bar\",\"value\":true}]}", true, false);
        assertTrue(prefs.getBoolean("__engine_config__hidden_status_bar", false));
        assertNotNull(EngineOutput.last("eventConfigurationChange hidden_status_bar true"));
        String exported = manager.exportSettings();
        assertTrue(exported, exported.contains("\"__engine_config__hidden_status_bar\":true"));
        assertFalse(exported, exported.contains("PROFILE_"));

        // Types survive import: 1.5 is kept as a float, and a string still lands while no activity
        // is current.
        manager.importSettings("{\"settings\":[{\"key\":\"scale\",\"value\":1.5}]}", true, false);
        assertEquals(1.5f, prefs.getFloat("__engine_config__scale", 0), 0);
        // With no activity current, as while the widget service alone holds the engine.
        ActivityTracker.currentActivity = null;
        manager.importSettings("{\"settings\":[{\"key\":\"clock\",\"value\":\"analog\"}]}", true, false);
        ActivityTracker.currentActivity = controller.get();
        assertEquals("analog", prefs.getString("__engine_config__clock", ""));
    }

    @Test
    public void backupIsRestoredThroughFileBrowser() {
        prefs.edit().putString("__engine_config__clock", "analog").putFloat("__engine_config__scale", 1.5f)
                .putLong("__engine_config__since", 7L).commit();
        click(row(4));
        confirm();
        String toast = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(toast, toast.contains("/Virelabs/launcher/") && toast.endsWith(".vbf"));

        // Every value is changed and a key is added, so the restore can be seen to replace the
        // stored engine settings rather than merge into them.
        prefs.edit().putString("__engine_config__clock", "digital").putFloat("__engine_config__scale", 2.5f)
                .putLong("__engine_config__since", 9L).putString("__engine_config__later", "x").commit();
        click(row(5));
        ShadowActivity host = shadowOf(controller.get());
        // The launcher started the file browser for a result. The test builds the browser from
        // that same intent, taps its first entry and hands the browser's result back to the
        // launcher.
        Intent pick = host.getNextStartedActivityForResult().intent;
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, pick).setup().get();
        browser.getListView().performItemClick(null, 0, 0);
        host.receiveResult(pick, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        idle();
        // Each saved value comes back with its type, and the key added after the backup is gone.
        assertEquals("analog", prefs.getString("__engine_config__clock", ""));
        assertEquals(1.5f, prefs.getFloat("__engine_config__scale", 0), 0);
        assertEquals(7L, prefs.getLong("__engine_config__since", 0));
        assertFalse(prefs.contains("__engine_config__later"));
    }

    @Test
    public void failedBackupIsNotReportedSaved() throws Exception {
        // A file where the backup folder belongs, so the backup cannot be written.
        File folder = new File(Environment.getExternalStorageDirectory(), "Virelabs/launcher");
        // The parent folders are made first, so createNewFile can put a plain file at the backup
        // folder's path.
        folder.getParentFile().mkdirs();
        folder.createNewFile();
        // Counting toasts shows that no toast at all followed the failed save, not just a toast
        // with different text.
        int toasts = ShadowToast.shownToastCount();
        click(row(4));
        confirm();
        assertEquals(toasts, ShadowToast.shownToastCount());
        folder.delete();
    }

    @Test
    public void corruptedBackupIsReported() throws Exception {
        // A saved state for the current profile exists beforehand, so the test can show that it
        // survives.
        File state = new File(controller.get().getApplicationInfo().dataDir, "app_saved_state/Home@Beach.lua");
        state.getParentFile().mkdirs();
        state.createNewFile();
        File bad = new File(Environment.getExternalStorageDirectory(), "Virelabs/launcher/bad.vbf");
        bad.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(bad);
        out.write("not a backup".getBytes());
        out.close();
        // Feeds the result straight to the launcher, skipping the browser. The file holds plain
        // text, not a backup.
        controller.get().onActivityResult(128, Activity.RESULT_OK, new Intent().putExtra("file_path", bad.getPath()));
        idle();
        // The bad file is reported as corrupted, and neither the current profile nor the saved
        // state is touched.
        assertTrue(ShadowToast.showedToast(text(R.string.corrupted_file)));
        assertEquals("Home@Beach", prefs.getString("PROFILE_CURRENT", ""));
        assertTrue(state.exists());
    }
}
