/*
 * Drives the app's weather feature under Robolectric against a local WeatherServer, checking the
 * JSON events the engine receives through EngineOutput, the saved preferences and the server's
 * request count. Before the main activity is created, setUp points the service setting at the
 * server and saves two cities, so the first refresh already knows them. Fetches run on worker
 * threads, so each action that starts a refresh is followed by settle(), and results are read back
 * with sent() and assertWeather(). Settings pages are built through settings(), and tearDown
 * resets the menu it registers.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    /**
     * Started afresh for each test; its requests counter lets a test tell cache hits from fetches.
     */
    private WeatherServer server;
    private ActivityController<AppHost> host;
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Built with port argument 0 and the city data file; the base URL it reports is what setUp
        // saves as the service setting.
        server = new WeatherServer(0, "stubs/weather/cities.txt");
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The service setting, and two saved cities: Tallinn and Berlin.
        prefs.edit().putString("WEATHER_BASE_URL", server.baseUrl()).putString("WEATHER_LOCATIONS",
                "[{\"name\":\"Tallinn\",\"key\":\"1003\"},{\"name\":\"Berlin\",\"key\":\"1007\"}]").commit();
        // Cleared before the activity is created, so lookups see only this test's output.
        EngineOutput.clear();
        // setup() runs create, start and resume after the preferences are committed, so the app
        // reads the server URL and the cities on its first start.
        host = Robolectric.buildActivity(AppHost.class).setup();
    }

    @After
    public void tearDown() {
        // Registers an empty weather menu in place of the one settings() registers, because the
        // registration is held outside the activity and would reach the next test.
        SettingsActivity.registerMenu("weather", "");
        host.pause().stop().destroy();
        server.stop();
    }

    // Waits until no weather worker runs, running on the main thread what they post.
    private static void settle() throws InterruptedException {
        // Idling the main looper can start new workers, and a joined worker can post more work, so
        // the scan repeats until one pass finds none of the three worker types alive.
        boolean busy = true;
        while (busy) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            for (Thread t : Thread.getAllStackTraces().keySet())
                if ((t instanceof CallbackThread || t instanceof LocationKeyFetcher || t instanceof FetchCitiesThread)
                        && t.isAlive()) {
                    // Waits up to 10 s per thread; busy stays true so the looper is idled again
                    // for anything the thread posted.
                    t.join(10000);
                    busy = true;
                }
        }
    }

    // The payload of the newest event the engine got under id.
    private static JSONObject sent(String id) throws Exception {
        // The trailing space ends the id, so asking for "core.weather.1 7" cannot match a line for
        // "core.weather.10 7"; last() gives the newest match.
        String line = EngineOutput.last("sendEvent " + id + " ");
        assertNotNull(id, line);
        // The payload starts at the first '{' of the line, after the event name and its number.
        return new JSONObject(line.substring(line.indexOf('{')));
    }

    private static void assertWeather(String key, String name, String temperature, String temperatureF,
            String condition, String min, String max) throws Exception {
        // A location's event is named core.weather.<key>, and key "0" is the device position, as
        // the first test shows.
        JSONObject weather = sent("core.weather." + key + " 7");
        assertEquals(name, weather.getString("location_name"));
        assertEquals(temperature, weather.getString("temperature"));
        assertEquals(temperatureF, weather.getString("temperatureF"));
        assertEquals(condition, weather.getString("condition"));
        // Five forecast days; index 4 is the last, whose min and max are compared.
        assertEquals(5, weather.getJSONArray("forecast").length());
        assertEquals(min, weather.getJSONArray("forecast").getJSONObject(4).getString("temperature_min"));
        assertEquals(max, weather.getJSONArray("forecast").getJSONObject(4).getString("temperature_max"));
    }

    // A position fix of the device, and the refresh it starts.
    private void fix(double latitude, double longitude) throws InterruptedException {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stamped with the current time so the fix is as new as a live one.
        fix.setTime(System.currentTimeMillis());
        // The shadow LocationManager hands the fix to the app's registered listeners, which starts
        // a weather refresh.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();
    }

    private SettingsActivity settings(String items) {
        // Registers a one-page menu under "weather" with the given items; the settings_key extra
        // below opens that page.
        SettingsActivity.registerMenu("weather", "{\"menu_title\":\"Weather\",\"per_instance\":false,\"menu_items\":["
                + items + "]}");
        return Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("settings_key", "weather")).setup().get();
    }

    // Types text into the search row's dialog and searches; gives the completion list.
    private AlertDialog search(String text) throws Exception {
        // The first preference of a page with an item_type 1 row is a LocationPreference, which
        // opens the search dialog when clicked.
        LocationPreference row = (LocationPreference) settings(
                "{\"type\":\"WeatherSetting\",\"name\":\"New\",\"item_type\":1}").getPreferenceScreen().getPreference(0);
        row.onPreferenceClick(row);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(text);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // After settle() the newest dialog is the completion list, not the input dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void publishesPositionAndSavedCitiesThenServesFromCacheWithinTheHour() throws Exception {
        fix(60.2, 24.9);
        // The position is nearest to Helsinki.
        assertWeather("0", "Helsinki", "12", "54", "Cloudy", "8", "14");
        assertEquals("1001", sent("core.weather.0 7").getString("location_key"));
        assertTrue(sent("core.weather.0 7").getBoolean("gps_location"));
        assertWeather("1003", "Tallinn", "11", "52", "Showers", "6", "13");
        assertWeather("1007", "Berlin", "20", "68", "Mostly sunny", "12", "22");

        // A connection refreshes again: all three come from the cache, the service is not asked.
        int asked = server.requests;
        // Counts the weather events so far, so the check below can require exactly three new ones:
        // the position plus Tallinn and Berlin.
        int published = EngineOutput.find("sendEvent core.weather.").size();
        // A connectivity broadcast starts another refresh of every location.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        // An unchanged request count shows that all three were served from the cache files.
        assertEquals(asked, server.requests);
        assertEquals(published + 3, EngineOutput.find("sendEvent core.weather.").size());
        assertWeather("1007", "Berlin", "20", "68", "Mostly sunny", "12", "22");
    }

    @Test
    public void cacheOlderThanAnHourIsFetchedAgain() throws Exception {
        fix(60.2, 24.9);
        // Each location's cached reply lives in the cache dir as weather_cache_<key>.txt.
        Path cache = new File(app.getCacheDir(), "weather_cache_1007.txt").toPath();
        JSONObject cached = new JSONObject(new String(Files.readAllBytes(cache)));
        // 3700 s back puts Berlin's current reading just past the hour of 3600 s, while the other
        // two cache files stay fresh.
        cached.getJSONObject("current").put("EpochTime", System.currentTimeMillis() / 1000 - 3700);
        Files.write(cache, cached.toString().getBytes());
        int asked = server.requests;
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        // Only Berlin's current conditions and forecast are asked for again.
        assertEquals(asked + 2, server.requests);
        // The refetched data matches what the cache held.
        assertWeather("1007", "Berlin", "20", "68", "Mostly sunny", "12", "22");
    }

    @Test
    public void updateRequestsAddAndRemoveLocations() throws Exception {
        // Event id 42 comes back on the vire.locations_changed reply, so a caller can match the
        // reply to its request.
        EventBus.dispatchEvent("core.update_weather", 42, "{\"add_location_key\":\"1002\"}".getBytes());
        settle();
        // The name comes from the service's city lookup.
        assertEquals("1002", sent("vire.locations_changed 42").getString("add"));
        // The name found by the lookup is saved next to the key in the WEATHER_LOCATIONS list.
        assertTrue(prefs.getString("WEATHER_LOCATIONS", "").contains("{\"name\":\"Tampere\",\"key\":\"1002\"}"));
        assertWeather("1002", "Tampere", "15", "59", "Sunny", "7", "17");

        // No settle() follows, so the saved list and the reply are expected to change during the
        // dispatch itself.
        EventBus.dispatchEvent("core.update_weather", 42, "{\"remove_location_key\":\"1002\"}".getBytes());
        assertEquals("1002", sent("vire.locations_changed 42").getString("remove"));
        assertFalse(prefs.getString("WEATHER_LOCATIONS", "").contains("1002"));
        // Only the removed key goes; Berlin stays.
        assertTrue(prefs.getString("WEATHER_LOCATIONS", "").contains("1007"));
    }

    @Test
    public void settingsSearchPicksACityAndDeleteRemovesIt() throws Exception {
        // "ta" matches two cities, listed with Tampere first and Tallinn second.
        AlertDialog list = search("ta");
        assertEquals(2, list.getListView().getAdapter().getCount());
        assertEquals("Tampere, Pirkanmaa, Finland", list.getListView().getAdapter().getItem(0));
        assertEquals("Tallinn, Harju, Estonia", list.getListView().getAdapter().getItem(1));
        // Picking the first row saves Tampere, makes it the engine's weather_location config value
        // and fetches its weather.
        shadowOf(list).clickOnItem(0);
        settle();
        assertTrue(prefs.getString("WEATHER_LOCATIONS", "").contains("{\"name\":\"Tampere\",\"key\":\"1002\"}"));
        assertEquals("1002", prefs.getString("__engine_config__weather_location", null));
        assertWeather("1002", "Tampere", "15", "59", "Sunny", "7", "17");

        // The saved city's row: its delete icon asks, and OK removes it.
        SettingsActivity page = settings("{\"type\":\"WeatherSetting\",\"name\":\"Tampere\",\"location_key\":\"1002\",\"item_type\":2}");
        // Builds the row's view the way the list would, to reach its widget frame and the delete
        // icon inside it.
        ViewGroup row = (ViewGroup) page.getPreferenceScreen().getPreference(0).getView(null, page.getListView());
        ((ViewGroup) row.findViewById(android.R.id.widget_frame)).getChildAt(0).performClick();
        // Confirms the dialog the delete icon opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(prefs.getString("WEATHER_LOCATIONS", "").contains("1002"));
        // The remove reply carries id 42 here as well.
        assertEquals("1002", sent("vire.locations_changed 42").getString("remove"));
        // After the delete the settings page closes itself.
        assertTrue(page.isFinishing());
    }

    @Test
    public void searchWithoutMatchesShowsAnEmptyList() throws Exception {
        AlertDialog list = search("zz");
        // A search with no matches still shows the list dialog, only empty.
        assertTrue(list.isShowing());
        assertEquals(0, list.getListView().getAdapter().getCount());
    }
}
