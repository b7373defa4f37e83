/*
 * Checks the settings pages built from menu JSON the engine registers. It covers which preference
 * each row type becomes, where values are stored and how per-instance pages report changes. It
 * also covers the colour picker's layout and dialog, resets, uninstall and address rows. Menus are
 * registered per test under static keys and registered empty at teardown. Each page is a
 * SettingsActivity opened by key through an intent. Outcomes are read from shared preferences,
 * started intents and captured engine lines.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;

import com.gartalin.techdemo.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    // The main menu as the engine registers it, with a row of each type of this area.
    private static final String MAIN = ("{'menu_title':'Settings','per_instance':false,'menu_items':["
            + "{'type':'ListSetting','name':'Quality','config':'quality','list':[{'name':'Low','value':'low'},{'name':'High','value':'high'}]},"
            + "{'type':'CheckBoxSetting','name':'Sound','config':'sound','restart_engine':true,'default_value':true},"
            + "{'type':'EditTextSetting','name':'Nick','config':'nick'},"
            + "{'type':'ColorPicker','name':'Tint','config':'tint','enable_alpha':true,'default_value':-16776961},"
            + "{'type':'WeatherSetting','name':'Here','item_type':0},"
            + "{'type':'SettingsView','name':'More','list':[{'type':'CheckBoxSetting','name':'Inner','config':'inner'}]},"
            + "{'type':'SettingsGroup','name':'About','list':["
            + "{'type':'Setting','name':'Website','address':'http://www.studio.example'},"
            + "{'type':'Setting','name':'Store','address':'https://play.google.com/store/apps/developer?id=studio-example'},"
            + "{'type':'ResetSetting','name':'Reset all','item_type':0},"
            + "{'type':'ResetSetting','name':'Reset','item_type':1},"
            + "{'type':'UninstallSetting','name':'Remove','application_title':'Clock','package_name':'com.example.clock'}]}]}")
            .replace('\'', '"');
    /**
     * Like MAIN, this is written with single quotes that the replace call turns into JSON, so no
     * value may contain an apostrophe. Being per_instance, its values arrive with the intent and
     * changes land in the "instanced" preferences file.
     */
    private static final String CLOCK = ("{'menu_title':'Clock','per_instance':true,'menu_items':["
            + "{'type':'CheckBoxSetting','name':'Seconds','config':'show_seconds','restart_engine':true},"
            + "{'type':'EditTextSetting','name':'Label','config':'label'},{'type':'WeatherSetting','name':'Here','item_type':0}]}").replace('\'', '"');

    private ActivityController<AppHost> host;
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        EngineOutput.clear();
        host = Robolectric.buildActivity(AppHost.class).setup();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        SettingsActivity.registerMenu("main", MAIN);
        SettingsActivity.registerMenu("clock", CLOCK);
    }

    @After
    public void tearDown() {
        SettingsActivity.registerMenu("main", "");
        SettingsActivity.registerMenu("clock", "");
        host.pause().stop().destroy();
    }

    private ActivityController<SettingsActivity> open(Intent intent) {
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    private ActivityController<SettingsActivity> openMain() {
        return open(new Intent(app, SettingsActivity.class).putExtra("settings_key", "main"));
    }

    /**
     * Searches depth first by title and descends into PreferenceCategory only, so rows inside a
     * nested PreferenceScreen such as More are not found. A match inside a category is searched
     * twice, once to test and once to return it. Returns null when nothing matches.
     */
    private static Preference row(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (title.contentEquals(p.getTitle()))
                return p;
            if (p instanceof PreferenceCategory && row((PreferenceGroup) p, title) != null)
                return row((PreferenceGroup) p, title);
        }
        return null;
    }

    /**
     * Calls the click listener directly and idles the main looper, so any dialog it opens is
     * ready.
     */
    private static void click(Preference p) {
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainMenuOpensFromTheAppAndStoresValues() {
        // Both values sit under keys that opening the page is expected to migrate.
        prefs.edit().putString("WEATHER_CURRENT_LOCATION", "123").putBoolean("__engine_config__sound", false).commit();
        RoboMenu menu = new RoboMenu(host.get());
        // The first options menu item must start SettingsActivity with the main key.
        host.get().onCreateOptionsMenu(menu);
        ((org.robolectric.fakes.RoboMenuItem) menu.getItem(0)).click();
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        assertEquals("main", intent.getStringExtra("settings_key"));
        PreferenceScreen screen = open(intent).get().getPreferenceScreen();

        // Seven top-level rows: the six plain rows and the About group, whose members row reaches
        // by searching inside the category.
        assertEquals(7, screen.getPreferenceCount());
        assertTrue(row(screen, "Quality") instanceof ListPreference);
        assertTrue(row(screen, "Tint") instanceof ColorPickerPreference);
        assertTrue(row(screen, "Here") instanceof LocationPreference);
        assertTrue(row(screen, "More") instanceof PreferenceScreen);
        assertTrue(row(screen, "Reset") instanceof DialogOwner);
        assertTrue(row(screen, "Remove") instanceof UninstallPreference);
        // The old weather key is moved once; the value under the other restart prefix is dropped.
        assertEquals("123", prefs.getString("__engine_config__weather_location", null));
        assertFalse(prefs.contains("WEATHER_CURRENT_LOCATION"));
        assertFalse(prefs.contains("__engine_config__sound"));
        // Sound is a restart_engine row, so it lives under the restart prefix and reads true, its
        // default_value.
        assertTrue(prefs.getBoolean("__engine_config_restart__sound", false));

        ((CheckBoxPreference) row(screen, "Sound")).setChecked(false);
        ((ListPreference) row(screen, "Quality")).setValue("high");
        ((EditTextPreference) row(screen, "Nick")).setText("Ann");
        ((CheckBoxPreference) ((PreferenceGroup) row(screen, "More")).getPreference(0)).setChecked(true);
        // The setters above wrote straight through to preferences: restart rows under the restart
        // prefix, the others under "__engine_config__", rows of the nested page included.
        assertFalse(prefs.getBoolean("__engine_config_restart__sound", true));
        assertEquals("high", prefs.getString("__engine_config__quality", null));
        assertEquals("Ann", prefs.getString("__engine_config__nick", null));
        assertTrue(prefs.getBoolean("__engine_config__inner", false));
    }

    @Test
    public void unknownKeyOpensEmptyPage() {
        assertNull(open(new Intent(app, SettingsActivity.class).putExtra("settings_key", "nothing")).get().getPreferenceScreen());
    }

    @Test
    public void instancePageSendsChangedValuesOnStop() throws Exception {
        // A stale key in the instanced file must be cleared when a new instance page opens.
        app.getSharedPreferences("instanced", Context.MODE_PRIVATE).edit().putString("stale", "x").commit();
        ActivityController<SettingsActivity> page = open(new Intent(app, SettingsActivity.class)
                .putExtra("settings_key", "clock").putExtra("instance_id", "7")
                .putExtra("values", "{\"show_seconds\":false,\"label\":\"Home\"}"));
        SharedPreferences instanced = app.getSharedPreferences("instanced", Context.MODE_PRIVATE);
        assertFalse(instanced.contains("stale"));
        ((CheckBoxPreference) page.get().getPreferenceScreen().findPreference("show_seconds")).setChecked(true);
        // Rows are found by their config name as the preference key, and a change lands in the
        // instanced file at once.
        assertTrue(instanced.getBoolean("show_seconds", false));
        // Stopping the page sends one core.preferences event. It carries the instance id, a
        // changed flag, the restart flag (set because show_seconds restarts the engine) and the
        // values.
        page.pause().stop();

        String line = EngineOutput.last("sendEvent core.preferences 42 ");
        JSONObject event = new JSONObject(line.substring("sendEvent core.preferences 42 ".length()));
        assertEquals("7", event.getString("instance_id"));
        assertTrue(event.getBoolean("changed"));
        assertTrue(event.getBoolean("restart_engine"));
        // values is a JSON string inside the event, so it is parsed a second time. The untouched
        // label keeps the value the intent gave it.
        JSONObject values = new JSONObject(event.getString("values"));
        assertTrue(values.getBoolean("show_seconds"));
        assertEquals("Home", values.getString("label"));
    }

    @Test
    public void instancePageOpensWithMissingOrInvalidValues() {
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("settings_key", "clock");
        // No values extra, or a malformed one, still gives the clock page its three rows. putExtra
        // returns the same intent, so the second open reuses it with values added.
        assertEquals(3, open(intent).get().getPreferenceScreen().getPreferenceCount());
        assertEquals(3, open(intent.putExtra("values", "{")).get().getPreferenceScreen().getPreferenceCount());
    }

    @Test
    public void colourPickerWithoutTagMeasuresAndRedrawsAfterResize() throws Throwable {
        // Measured with a 300 px upper bound in each direction, the picker asks for a height of
        // 260.
        ColorPickerView picker = new ColorPickerView(app);
        picker.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(260, picker.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // Drawn first at 200 by 100, then at 400 by 300 into the same bitmap, so the pixels
        // checked below show that the second draw used the new size.
        picker.layout(0, 0, 200, 100);
        picker.draw(new Canvas(bitmap));
        picker.layout(0, 0, 400, 300);
        picker.draw(new Canvas(bitmap));
        // Halfway down the new size, the hue bar shows hue 180 (cyan) and the square's left edge mid grey.
        int hue = bitmap.getPixel(377, 150), grey = bitmap.getPixel(10, 150);
        assertTrue(Integer.toHexString(hue), Color.red(hue) < 64 && Color.green(hue) > 192 && Color.blue(hue) > 192);
        assertTrue(Integer.toHexString(grey), Color.red(grey) > 64 && Color.red(grey) < 192);
    }

    @Test
    public void colourDialogKeepsPickedColour() {
        PreferenceScreen screen = openMain().get().getPreferenceScreen();
        // The Tint row's default_value, -16776961, is the int 0xff0000ff, and it is stored before
        // the dialog opens.
        assertEquals(0xff0000ff, prefs.getInt("__engine_config__tint", 0));
        click(row(screen, "Tint"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ColorPickerView picker = (ColorPickerView) dialog.findViewById(R.id.color_picker_view);
        // A colour with alpha 0x80 is accepted because the row sets enable_alpha. Tapping the new
        // colour panel saves it and closes the dialog.
        picker.setColor(0x80ff0000, true);
        dialog.findViewById(R.id.new_color_panel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0x80ff0000, prefs.getInt("__engine_config__tint", 0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void resetsClearSettingsAndClose() {
        // A flag in the instanced file that the Reset row must clear.
        app.getSharedPreferences("instanced", Context.MODE_PRIVATE).edit().putBoolean("configured", true).commit();
        SettingsActivity page = openMain().get();
        // Reset, of item_type 1, clears the instanced preferences and closes the page once
        // confirmed.
        click(row(page.getPreferenceScreen(), "Reset"));
        confirm();
        assertFalse(app.getSharedPreferences("instanced", Context.MODE_PRIVATE).getBoolean("configured", true));
        assertTrue(page.isFinishing());

        prefs.edit().putString("PROFILE_CURRENT", "a@b").putString("__engine_config__nick", "Ann").commit();
        page = openMain().get();
        // Reset all, of item_type 0, removes engine settings under both prefixes but keeps profile
        // keys such as PROFILE_CURRENT, then closes the page.
        click(row(page.getPreferenceScreen(), "Reset all"));
        confirm();
        assertEquals("a@b", prefs.getString("PROFILE_CURRENT", null));
        assertFalse(prefs.contains("__engine_config__nick"));
        assertFalse(prefs.contains("__engine_config_restart__sound"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void uninstallConfirmationOpensSystemUninstall() {
        SettingsActivity page = openMain().get();
        click(row(page.getPreferenceScreen(), "Remove"));
        // The confirmation message names the row's application_title.
        assertEquals("Uninstall this application? Clock?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        // Confirming tells the engine which package to remove, finishes the page and starts the
        // system uninstall.
        assertEquals("sendEvent vire.uninstall_app 42 {\"package_name\":\"com.example.clock\"}",
                EngineOutput.last("sendEvent vire.uninstall_app"));
        assertTrue(page.isFinishing());
        Intent started;
        // Skips the other activities the application started until it reaches the uninstall
        // intent. assertNotNull ends the loop with a failure if the queue runs out first.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull(started);
        } while (!"android.intent.action.UNINSTALL_PACKAGE".equals(started.getAction()));
        // The target is the row's package_name as a package: URI.
        assertEquals("package:com.example.clock", started.getDataString());
        assertEquals(0x10200000, started.getFlags());
    }

    @Test
    public void knownAddressesOpen() {
        PreferenceScreen screen = openMain().get().getPreferenceScreen();
        // Each Setting row with an address opens it with ACTION_VIEW, using the address as the
        // intent's data.
        click(row(screen, "Website"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://www.studio.example", started.getDataString());
        click(row(screen, "Store"));
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/developer?id=studio-example", started.getDataString());
    }
}
