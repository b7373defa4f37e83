/*
 * Keeps weather for the device's current position and for a user-kept list of cities. It fetches
 * current conditions and a five-day forecast over HTTP, caches each city in a file and publishes
 * the result as JSON text events. The engine drives it through start, pause, resume and stop, and
 * start must run first because it sets the context, preferences, system services and providers
 * that the other methods read. Action events, location fixes, connectivity broadcasts and resume
 * all lead to startUpdateThread or scheduleRefresh, which start a CallbackThread and an hourly
 * ResetTask. refreshAll then runs refreshCity for key "0" and for each saved city, and the
 * refreshPending flag it clears forces network fetches even when the cache is fresh.
 */
package app.core;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Background manager that keeps track of the weather
 */
public class WeatherManager implements LocationListener, EngineModule, ActionCallback {

    /**
     * Reacts to connectivity broadcasts by starting the refresh schedule when a network comes up
     * and cancelling it when none is connected; it reaches the manager's package-visible fields
     * through outer.
     */
    final class ConnectivityReceiver extends BroadcastReceiver {
        private WeatherManager outer;

        /**
         * Private, so only code inside WeatherManager creates it; start does so once per start.
         */
        private ConnectivityReceiver() {
            outer = WeatherManager.this;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean hasConnectivity = false;

                // A null result means no active network and is handled the same as a disconnected
                // one.
                NetworkInfo info = outer.connectivityManager.getActiveNetworkInfo();

                if (info != null) {
                    if (info.isConnected()) {
                        hasConnectivity = true;
                    }
                }

                if (hasConnectivity) {
                    // resume timer if not paused
                    if ((outer.refreshTimer == null) && (outer.paused == false)) {
                        outer.scheduleRefresh();
                    }
                } else {
                    // stop
                    outer.cancelTimers();
                }
            }
        }

    }

    // Weather fetcher parameters
    private static final int WEATHER_UPDATE_PERIOD = 60 * 60 * 1000; // one hour

    /**
     * Table read by the outer decodeString; the class names used in the reflective calls are built
     * from it at run time.
     */
    private static final byte[] lookupBytes = {111, 4, -72, 81, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4, 3, -4, 5, 27, -7};

    /**
     * Preference key whose value is a JSON array of {"name", "key"} objects, one per saved city,
     * written by addLocation and removeLocation.
     */
    private final String locationsKey = "WEATHER_LOCATIONS";

    /**
     * Last manager to run start, returned by getInstance; it stays null until the first start.
     */
    private static WeatherManager instance = null;

    private ActivityTracker core;

    private Context context;

    /**
     * Service root that every request URL is appended to, so the preference value must end in "/".
     */
    String baseUrl = null;

    private SharedPreferences prefs;

    // Refresh timer
    Timer refreshTimer = null;
    /**
     * Always created and cancelled together with refreshTimer, which lets cancelTimers call
     * refreshTask.cancel whenever the timer is non-null.
     */
    private ResetTask refreshTask = null;

    /**
     * Package-visible so ConnectivityReceiver and scheduleRefresh can query the active network.
     */
    ConnectivityManager connectivityManager = null;

    private WeatherParser parser;
    /**
     * The latest parsed data, shared between refreshCity and publishWeather; each refreshCity
     * overwrites it before it publishes.
     */
    private WeatherParser.CurrentConditions currentWeather = null;
    private WeatherParser.Forecast forecast = null;

    /**
     * Enabled providers that match the criteria in requestLocationUpdates; refreshCity iterates
     * it, so it needs start to have run.
     */
    private List<String> providers = null;
    private LocationManager locationManager = null;
    /**
     * Ensures the hourly passive listener is registered only once per start; stop resets it.
     */
    private boolean passiveRequested = false;
    private boolean hasFix = false;
    /**
     * Time of the last fix that set refreshPending, used for the ten-minute throttle in
     * onLocationChanged.
     */
    private long lastRefreshMillis = 0;
    /**
     * Time of the last fix; when it is null or over an hour old, refreshCity asks for new fixes.
     */
    private Calendar lastFixTime = null;
    private Looper looper = null;  // looper on which location updates are delivered

    /**
     * Meaningful only once hasFix is true; onLocationChanged writes both.
     */
    private double longitude;
    private double latitude;


    // update thread
    private CallbackThread updateThread = null;

    // connectivity
    private ConnectivityReceiver connectivityReceiver = null;

    /**
     * When true, refreshCity fetches from the network even when the cache is under an hour old;
     * refreshAll clears it after a full pass.
     */
    private boolean refreshPending = false;
    /**
     * Package-visible so ConnectivityReceiver can leave a paused manager unscheduled.
     */
    boolean paused = false;

    public WeatherManager() {
        super();

        parser = new WeatherParser();

    }

    /**
     * Order matters: the services and the looper must exist before requestLocationUpdates, and the
     * receiver is registered last so its callbacks find connectivityManager set. Exceptions from
     * the reflective calls propagate to the engine.
     */
    @Override
    public final void start(ActivityTracker engine) throws Throwable {

        core = engine;
        context = core.context;

        // Routes engine actions with this name to onAction.
        core.addListener("core.update_weather", this);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        paused = false;

        instance = this;

        hasFix = false;

        // request connectivity manager
        Object connectivityService;
        // Resolves a class from a decodeString name and invokes getSystemService on the context by
        // reflection; a failure inside the invoked method comes back wrapped, so its cause is
        // thrown instead.
        try {
            int n = lookupBytes[8] - 1;
            connectivityService = Class.forName(decodeString(n, n, n)).getMethod("getSystemService", String.class)
                    .invoke(context, new Object[]{"connectivity"});
        } catch (Throwable e) {
            throw e.getCause();
        }
        connectivityManager = (ConnectivityManager) connectivityService;

        // Acquire a reference to the system Location Manager
        Object locationService;
        try {
            int n = lookupBytes[8] - 1;
            locationService = Class.forName(decodeString(n, n, n)).getMethod("getSystemService", String.class)
                    .invoke(context, new Object[]{"location"});
        } catch (Throwable e) {
            throw e.getCause();
        }
        locationManager = (LocationManager) locationService;

        // record current looper so the results are received in this thread
        looper = Looper.myLooper();

        // Passes the looper recorded above, so fixes are delivered on the thread that called
        // start.
        requestLocationUpdates();

        // The default shared preference WEATHER_BASE_URL (ending in "/") points the service elsewhere.
        baseUrl = prefs.getString("WEATHER_BASE_URL", "http://apidev.accuweather.com/");

        // set connectivity listener
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new ConnectivityReceiver();
        // Registers the receiver reflectively, like the service lookups above; stop undoes it.
        try {
            int n = lookupBytes[8] - 1;
            Class.forName(decodeString(n, n, n)).getMethod("registerReceiver", BroadcastReceiver.class, IntentFilter.class)
                    .invoke(context, new Object[]{connectivityReceiver, filter});
        } catch (Throwable e) {
            throw e.getCause();
        }

    }

    /**
     * Stops the work in reverse order of start and clears context and core, which makes any later
     * startUpdateThread call do nothing.
     */
    @Override
    public final void stop() throws Throwable {
        core.removeListener("core.update_weather", this);

        if ((updateThread != null) && (updateThread.isAlive())) {
            // Interrupts the running update and waits for it to end, so no fetch writes cache
            // files or publishes after stop returns.
            updateThread.interrupt();

            try {
                updateThread.join();
            } catch (InterruptedException e) {
            }
        }
        updateThread = null;


        // Unregister for location updates; a later start registers the passive listener again.
        locationManager.removeUpdates(this);
        // Lets the next start register the passive listener again, since removeUpdates removed it.
        passiveRequested = false;

        cancelTimers();

        // disconnect connectivity listener if it was connected
        if (connectivityReceiver != null) {
            try {
                int n = lookupBytes[8] - 1;
                Class.forName(decodeString(n, n, n)).getMethod("unregisterReceiver", BroadcastReceiver.class)
                        .invoke(context, new Object[]{connectivityReceiver});
            } catch (Throwable e) {
                throw e.getCause();
            }
        }

        context = null;
        core = null;
    }

    /**
     * Only the timers stop; location callbacks can still call startUpdateThread while paused.
     */
    @Override
    public final void pause() {
        paused = true;

        cancelTimers();
    }

    @Override
    public final void resume() {
        paused = false;

        // Restarts the schedule, and scheduleRefresh also starts an immediate update.
        scheduleRefresh();
    }


    /**
     * Cancels the task and then the timer, and purges the cancelled work; both fields end null, so
     * scheduleRefresh and ConnectivityReceiver can tell that no schedule exists. It is safe to
     * call when nothing is scheduled.
     */
    final void cancelTimers() {
        // stop the refresh timer
        if (refreshTimer != null) {
            refreshTask.cancel();

            refreshTimer.cancel();

            refreshTimer.purge();
            refreshTimer = null;
        }
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }


    /**
     * Always asks for an immediate update, then replaces any existing schedule only when the
     * manager is not paused and a network is connected. Offline the timer is left as it was, and
     * ConnectivityReceiver creates it once a connection appears.
     */
    final void scheduleRefresh() {
        startUpdateThread();

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        if ((!paused) && (info != null) && (info.isConnected())) {
            // start timer to run callback thread periodically
            if (refreshTimer != null) {
                refreshTimer.cancel();

                refreshTimer.purge();
                refreshTimer = null;
            }
            if (refreshTask != null) {
                refreshTask.cancel();
                refreshTask = null;
            }

            refreshTimer = new Timer();
            refreshTask = new ResetTask(this);
            // The first run comes after 10 s and then every 3,600,000 ms, the hour in
            // WEATHER_UPDATE_PERIOD.
            refreshTimer.schedule(refreshTask, 10000, WEATHER_UPDATE_PERIOD);
        }
    }


    /**
     * Asks every enabled provider that matches fine accuracy at low power for one fix, and
     * registers the passive provider once. Fixes arrive in onLocationChanged on the recorded
     * looper.
     */
    private void requestLocationUpdates() {

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);

        // Passing true limits the list to enabled providers, so a provider turned off at this
        // point is skipped until the next call.
        providers = locationManager.getProviders(criteria, true);

        // Register the listener with the Location Manager to receive location updates
        if (providers != null) {
            for (String provider : providers) {
                locationManager.requestSingleUpdate(provider, this, looper);
            }
        }

        if (!passiveRequested) {
            // Passive updates at most hourly and only after 5000 m of movement, so fixes obtained
            // by other apps keep the position current at low cost.
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 60 * 60 * 1000, 5000.0f, this, looper);
            passiveRequested = true;
        }

    }

    /*
     * Handles commands to add or remove locations and to refresh the weather
     */
    @Override
    public final void onAction(String name, EventPayload payload) {
        // The payload bytes are read as a JSON object, and each command field is optional:
        // optString with a null fallback leaves an absent field null. Several commands in one
        // payload run in order: add, then remove, then refresh.
        String json = new String(payload.data);

        String refreshRequest = null;
        String addKey = null;
        String addName = null;
        String removeKey = null;

        try {
            JSONObject object = new JSONObject(json);
            // The name of the refresh field is built by decodeString; the field's presence alone
            // triggers the refresh, whatever its value.
            refreshRequest = object.optString(decodeString(0,0,0), null);
            addKey = object.optString("add_location_key", null);
            addName = object.optString("add_location_name", null);
            removeKey = object.optString("remove_location_key", null);
        } catch (JSONException e) {
            // ignore erroneous commands
            return;
        }

        // With only a key, addLocation looks the name up over the network; with only a name, the
        // entry is stored under a null key.
        if (addKey != null || addName != null) {
            addLocation(addName, addKey);
        }

        if (removeKey != null) {
            removeLocation(removeKey);
        }

        if (refreshRequest != null) {
            // request refresh specifically asked for
            startUpdateThread();
        }
    }


    /**
     * Marks a refresh as pending and stores the location in one of two preference stores, chosen
     * by canonical. commit writes synchronously before the method returns.
     */
    public final void saveLocation(String location, boolean canonical) {

        SharedPreferences.Editor editor;

        refreshPending = true;

        if (canonical) {
            SharedPreferences instancedPrefs;
            try {
                int n = lookupBytes[8] - 1;
                // Opens the "instanced" preference file by reflection with mode 0, the private
                // mode, and rethrows any failure without wrapping.
                instancedPrefs = (SharedPreferences) Class.forName(decodeString(n, n, n))
                        .getMethod("getSharedPreferences", String.class, int.class)
                        .invoke(context, new Object[]{"instanced", 0});
            } catch (Throwable e) {
                throw rethrow(e.getCause());
            }
            editor = instancedPrefs.edit();
            editor.putString("weather_location", location);
        } else {
            editor = prefs.edit();
            editor.putString("__engine_config__weather_location", location);
        }


        editor.commit();
    }

    /**
     * Add a location to the list
     *
     * @param name display name of the location
     * @param key  accuweather location key
     */
    public final void addLocation(String name, String key) {

        // Needs a started manager and a key; otherwise the call does nothing. The lookup runs on
        // its own thread, so this returns at once.
        if (name == null) {
            // retrieve location name from key
            if ((context != null) && (key != null)) {

                // Start network thread to search by key
                new LocationKeyFetcher(this, key).start();
            }

        } else {
            JSONArray array;

            // Duplicates are checked by key only. If the stored list does not parse, a fresh array
            // replaces it and the earlier entries are lost on commit.
            if (prefs.contains(locationsKey)) {
                String locationsString = prefs.getString(locationsKey, "");

                // location is saved as a json array of name, key pairs
                try {
                    array = new JSONArray(locationsString);

                    for (int n = 0; n < array.length(); n++) {
                        JSONObject object = array.getJSONObject(n);
                        String otherKey = object.getString("key");

                        if (otherKey.equals(key)) {
                            // key already exists
                            return;
                        }
                    }
                } catch (JSONException e) {
                    // clear dirty location list
                    array = new JSONArray();
                }

            } else {
                array = new JSONArray();
            }

            JSONObject object = new JSONObject();

            JSONObject eventObject = new JSONObject();

            try {
                object.put("name", name);
                object.put("key", key);

                array.put(object);

                // eventObject tells listeners which key changed, e.g. {"add":"123"}.
                eventObject.put("add", key);
            } catch (JSONException e) {
                return;
            }

            String newLocationList = array.toString();

            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(locationsKey, newLocationList);
            editor.commit();


            // Let any outstanding pages know of the change
            EventBus.sendTextEvent("vire.locations_changed", 42, eventObject.toString());

            // force an update in case it wasn't already been refreshed
            startUpdateThread();
        }
    }

    /**
     * Rebuilds the saved list without entries whose key matches, so duplicates are all removed. It
     * notifies listeners even when nothing matched.
     */
    public final void removeLocation(String key) {

        // location is saved as a json array of name, key pairs
        String locationsString = prefs.getString(locationsKey, "");
        if (locationsString.length() > 0) {

            JSONObject object = new JSONObject();

            try {
                JSONArray inputArray = new JSONArray(locationsString);
                JSONArray array = new JSONArray();

                for (int n = 0; n < inputArray.length(); n++) {
                    JSONObject otherObject = inputArray.getJSONObject(n);
                    String otherKey = otherObject.getString("key");

                    if (!otherKey.equals(key)) {
                        // add non matching list entries to new array
                        array.put(otherObject);
                    }
                }
                String newLocationList = array.toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(locationsKey, newLocationList);
                editor.commit();

                // Set last, so when the stored list fails to parse, the prefs stay unchanged and
                // the event carries an empty object.
                object.put("remove", key);
            } catch (JSONException e) {
                // ignore a malformed location list
            }

            // Notify any interested pages
            EventBus.sendTextEvent("vire.locations_changed", 42, object.toString());
        }
    }

    public String getSavedLocations() {

        return prefs.getString(locationsKey, "");
    }

    /**
     * Builds one JSON snapshot from currentWeather and forecast and sends it under the given event
     * name. Placeholder values are set first, so listeners receive a well-formed object when no
     * data exists.
     */
    private void publishWeather(String location) {
        JSONObject object = new JSONObject();

        try {
            // set up for no data
            // publish current conditions to page
            object.put("condition", "");
            object.put("temperature", "--");
            object.put("temperatureF", "--");
            object.put("location_name", "");
            object.put("numeric_condition", 0);
            object.put("gps_location", false);
            // Seconds since the epoch at publish time, not the observation time.
            object.put("epoch_time", System.currentTimeMillis() / 1000);

            if (currentWeather != null) {

                String cityName = currentWeather.localizedName;
                String cityKey = currentWeather.key;

                String temperature = "";
                // Both scales are derived from whichever one the parser reported, e.g. 50 °F gives
                // (50 - 32) / 1.8 = 10 °C, and 20 °C gives 20 * 1.8 + 32 = 68 °F.
                double tempCels = currentWeather.temperature.isCelsius ? currentWeather.temperature.degrees : (currentWeather.temperature.degrees - 32) / 1.8;
                double tempFahr = currentWeather.temperature.isCelsius ? (currentWeather.temperature.degrees * 1.8 + 32) : currentWeather.temperature.degrees;
                String condition = currentWeather.weatherIcon.iconPhrase;
                int code = currentWeather.weatherIcon.iconCode;
                String link = currentWeather.mobileLink;
                boolean gpsLocation = currentWeather.gpsLocation;

                // When this preference is set, fixed values replace the city name, condition code
                // and temperatures, while the condition text and link stay real.
                if (prefs.getBoolean("__engine_config_restart__demonstration_mode", false)) {
                    // override data for demonstration
                    cityName = "Pori";

                    code = 1;

                    tempCels = 28d;    // in Celsius
                    tempFahr = 82d;    // in Fahrenheit
                }


                // A null Locale applies no localization, and "%.0f" rounds half up, so 21.6
                // becomes "22" and 21.4 becomes "21".
                temperature = String.format((Locale) null, "%.0f", tempCels);   // in Celsius
                String temperatureF = String.format((Locale) null, "%.0f", tempFahr);   // in Fahrenheit

                object.put("location_name", cityName);
                object.put("location_key", cityKey);
                object.put("condition", condition);
                object.put("temperature", temperature);
                object.put("temperatureF", temperatureF);
                object.put("numeric_condition", code);
                object.put("pressure", 0.0);
                object.put("link", link);
                object.put("gps_location", gpsLocation);
            }

            // forecast
            if (forecast != null) {
                JSONArray jsonForecastArray = new JSONArray();

                // use five days
                for (int n = 0; n < 5; n++) {
                    // Reads exactly five entries, so the parsed forecast must hold at least five
                    // days.
                    WeatherParser.DailyForecast next = forecast.days[n];

                    String minTemperature = "";
                    double mintempCels = next.minTemp.isCelsius ? next.minTemp.degrees : (next.minTemp.degrees - 32) / 1.8;
                    double mintempFahr = next.minTemp.isCelsius ? (next.minTemp.degrees * 1.8 + 32) : next.minTemp.degrees;

                    minTemperature = String.format((Locale) null, "%.0f", mintempCels);   // in Celsius
                    String minTemperatureF = String.format((Locale) null, "%.0f", mintempFahr);   // in Fahrenheit

                    String maxTemperature = "";
                    double maxtempCels = next.maxTemp.isCelsius ? next.maxTemp.degrees : (next.maxTemp.degrees - 32) / 1.8;
                    double maxtempFahr = next.maxTemp.isCelsius ? (next.maxTemp.degrees * 1.8 + 32) : next.maxTemp.degrees;

                    maxTemperature = String.format((Locale) null, "%.0f", maxtempCels);   // in Celsius
                    String maxTemperatureF = String.format((Locale) null, "%.0f", maxtempFahr);   // in Fahrenheit

                    // get day-of-week and day-of-month
                    long epochTime = next.epochDate;

                    // epochDate is in seconds, so it is scaled to milliseconds before the calendar
                    // reads the day in the default time zone.
                    Date date = new Date(epochTime * 1000); 
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTime(date);

                    // Short day name in the default locale, upper-cased, e.g. "Mon" becomes "MON".
                    String dayOfWeek = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase(Locale.getDefault());
                    int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

                    // create json object
                    JSONObject forecastObject = new JSONObject();

                    forecastObject.put("epoch_date", epochTime);

                    forecastObject.put("day_of_month", dayOfMonth);
                    forecastObject.put("day_of_week_short", dayOfWeek);

                    forecastObject.put("condition_day", next.dayIcon.iconPhrase);
                    forecastObject.put("numeric_condition_day", next.dayIcon.iconCode);

                    forecastObject.put("condition_night", next.nightIcon.iconPhrase);
                    forecastObject.put("numeric_condition_night", next.nightIcon.iconCode);

                    forecastObject.put("temperature_min", minTemperature);
                    forecastObject.put("temperature_minF", minTemperatureF);

                    forecastObject.put("temperature_max", maxTemperature);
                    forecastObject.put("temperature_maxF", maxTemperatureF);

                    forecastObject.put("link", next.mobileLink);

                    jsonForecastArray.put(forecastObject);
                }

                object.put("forecast", jsonForecastArray);
            }

            // publish weather event
            EventBus.sendTextEvent(location, 7, object.toString());

        } catch (JSONException e) {
            // ignore at this level
            e.printStackTrace();
        }
    }

    /**
     * Returns the response body with each line ending in "\n", or null when the URL is malformed
     * or cannot be opened. A read error part way returns what was read so far, so callers treat an
     * unparsable page as a failure.
     */
    static String fetchUrl(String urlString) {
        URL url;

        try {
            // Only spaces are escaped here; searchCities encodes its own query text before
            // calling.
            urlString = urlString.replace(" ", "%20");

            url = new URL(urlString);
        } catch (MalformedURLException e) {
            return null;
        }

        BufferedReader reader;

        try {
            reader = new BufferedReader(new InputStreamReader(url.openStream()));

        } catch (IOException e) {
            return null;
        }

        String page = "";

        try (reader) {
            String line;
            while ((line = reader.readLine()) != null) {
                page += line + "\n";
            }
        } catch (IOException e) {
        }

        return page;
    }

    /**
     * Builds the language parameter from the default locale: the language alone, or the language
     * joined to the lower-cased variant, e.g. "en" with variant "POSIX" becomes "en-posix".
     */
    static String getLanguageTag() {
        String languageTag;

        Locale locale = Locale.getDefault();

        String language = locale.getLanguage();


        String variant = locale.getVariant();

        if (variant.length() != 0) {
            languageTag = language + "-" + variant.toLowerCase(Locale.US);

        } else {
            languageTag = language;
        }

        return languageTag;
    }

    /*
     * Refresh one city from its cache file, or from the network when the cache
     * is older than an hour or a refresh is pending, and publish the result.
     * Key "0" stands for the current location.
     */
    private void refreshCity(CityResult city) {
        // Working copies, because for key "0" they are replaced by the city resolved from the
        // position or the cache.
        String cityName = city.name;
        String cityKey = city.key;
        String cachedKey = null;
        String cachedName = null;

        String event = "core.weather." + cityKey;

        // if no listeners connected, exit
        if (EventBus.getListenerCount(event) == 0) {
            return;
        }

        boolean valid = false;

        // check cache file for current weather and forecast
        File cacheDir;
        try {
            int n = lookupBytes[8] - 1;
            // Reflective getCacheDir on the context; any failure propagates unwrapped through
            // rethrow.
            cacheDir = (File) Class.forName(decodeString(n, n, n)).getMethod("getCacheDir", (Class<?>[]) null)
                    .invoke(context, (Object[]) null);
        } catch (Throwable e) {
            throw rethrow(e.getCause());
        }
        // Named by the requested key, so for the current position the file is weather_cache_0.txt,
        // and it holds whichever city was last resolved.
        File weatherCacheFile = new File(cacheDir, "weather_cache_" + cityKey + ".txt");
        if (!isInsideDirectory(cacheDir, weatherCacheFile)) {
            return;
        }

        // A missing or unreadable cache file ends up in the empty catches, and then valid stays
        // false and the network path runs.
        try {
            BufferedReader reader = new BufferedReader(new FileReader(weatherCacheFile));
            String page = "";
            String line;
            while ((line = reader.readLine()) != null) {
                page += line + "\n";
            }
            reader.close();

            JSONObject weatherJson = new JSONObject(page);

            JSONObject currentJson = weatherJson.getJSONObject("current");
            JSONObject forecastJson = weatherJson.getJSONObject("forecast");

            // get timestamp value and convert to time object
            long timestamp = currentJson.getLong("EpochTime");

            Date weatherDate = new Date(timestamp * 1000);  // seconds to millis

            // check if older than an hour old and reload if so
            Calendar now = Calendar.getInstance();

            Calendar weatherTime = new GregorianCalendar();
            weatherTime.setTime(weatherDate);
            // The cache counts as fresh for one hour after EpochTime: a reading 40 minutes old is
            // kept, one 70 minutes old is fetched again.
            weatherTime.add(Calendar.HOUR_OF_DAY, 1);

            if (now.before(weatherTime)) {
                // currentWeather data is still valid
                valid = true;
            }

            // Cached data is published even when stale, so listeners see something before the
            // network fetch finishes.
            currentWeather = parser.parseCurrentConditions(currentJson);

            forecast = parser.parseForecast(forecastJson);

            // remember the cached city key and name
            cachedKey = currentJson.optString("Key", null);
            cachedName = currentJson.optString("LocalizedName", null);

            // publish weather
            publishWeather(event);

        } catch (IOException e) {
        } catch (JSONException e) {

        }

        boolean gpsLocation = false;

        String languageTag = getLanguageTag();

        if ((!valid) || (refreshPending)) {

            double lon = 0;
            double lat = 0;

	        /* Check for GPS data if location key is 0 (current location) */
            if (cityKey.equals("0")) {
                boolean gotLocation = false;


                Location locationFix = null;

                // Takes the first provider with any last-known fix, in list order, whatever its
                // age.
                for (String provider : providers) {
                    // get the cached location and calculate location key for it
                    Location temp = locationManager.getLastKnownLocation(provider);

                    if (temp != null) {
                        locationFix = temp;
                        break;
                    }
                }

                if (locationFix != null) {
                    lon = locationFix.getLongitude();
                    lat = locationFix.getLatitude();
                    gotLocation = true;
                } else {
                    Calendar minAge = Calendar.getInstance();
                    minAge.add(Calendar.HOUR_OF_DAY, -1);

                    // Asks for fresh fixes only when none came in the last hour; until one
                    // arrives, the last callback position is used.
                    if ((lastFixTime == null) || (lastFixTime.before(minAge))) {
                        // request an update
                        requestLocationUpdates();
                    }

                    // get location from current best estimate
                    if (hasFix) {
                        lat = latitude;
                        lon = longitude;
                        gotLocation = true;
                    }
                }

                if (gotLocation) {
                    String source = baseUrl + "locations/v1/cities/geoposition/search.json?q=";

                    // Two decimals per coordinate, latitude first, e.g. 12.3456 and 67.8912 give
                    // "12.35, 67.89"; fetchUrl later turns the space into %20.
                    String url = source + String.format((Locale) null, "%.2f, %.2f", lat, lon);
                    String api = "&apikey=YOUR_API_KEY";

                    String page = fetchUrl(url + api);

                    try {
                        JSONObject locationObject = new JSONObject(page);
                        cityKey = locationObject.getString("Key");
                        cityName = locationObject.getString("LocalizedName");
                        gpsLocation = true;
                    } catch (JSONException e) {
                        // A failed lookup ends the refresh for this city, leaving whatever the
                        // cache published.
                        return;
                    } catch (NullPointerException e) {
                        // no internet
                        return;
                    }
                } else if (cachedName != null && cachedKey != null) {
                    // no location known, use the cached location
                    cityName = cachedName;
                    cityKey = cachedKey;
                }

            }

            // With no position and no cached city, the key is still "0" and nothing is fetched.
            if (!cityKey.equals("0")) {
                String apiVersion = "v1";

                String apiResource = "currentconditions";
                String currentUrl = baseUrl + apiResource + "/" + apiVersion + "/";
                String forecastUrl = baseUrl + "forecasts/v1/daily/5day/";
                String url = "";
                String api = "apikey=YOUR_API_KEY";
                String detail = "";

                url = currentUrl + cityKey + ".json?" + api + detail + "&language=" + languageTag;

                JSONObject currentJson;

                JSONObject forecastJson;

                try {

                    String currentPage = fetchUrl(url);
                    JSONArray currentArray = new JSONArray(currentPage);

                    // The service answers with an array, and only its first element is used.
                    currentJson = currentArray.getJSONObject(0);  // just use first item

                    // annotate with the location details
                    currentJson.put("LocalizedName", cityName);
                    currentJson.put("Key", cityKey);
                    currentJson.put("GPSLocation", gpsLocation);

                    currentWeather = parser.parseCurrentConditions(currentJson);

                    // fetch forecast
                    url = forecastUrl + cityKey + ".json?" + api + detail + "&language=" + languageTag;

                    String forecastPage = fetchUrl(url);
                    forecastJson = new JSONObject(forecastPage);
                    forecastJson.put("LocalizedName", cityName);
                    forecastJson.put("Key", cityKey);
                    forecastJson.put("GPSLocation", gpsLocation);

                    forecast = parser.parseForecast(forecastJson);

                } catch (JSONException e) {
                    // A failure on either request ends the refresh before publishing or caching. A
                    // current-conditions parse that succeeded before a forecast failure remains in
                    // currentWeather.
                    return;
                } catch (NullPointerException e) {
                    // no internet
                    return;
                }

                // publish weather
                publishWeather(event);

                // Written after publishing, so a cache write failure never delays the event; both
                // errors are ignored.
                try (FileWriter writer = new FileWriter(weatherCacheFile)) {

                    JSONObject writeObject = new JSONObject();
                    writeObject.put("current", currentJson);
                    writeObject.put("forecast", forecastJson);

                    String newString = writeObject.toString();

                    writer.write(newString);
                } catch (IOException e) {
                } catch (JSONException e) {
                }

            }
        }
    }

    /**
     * Compares canonical paths, with a separator appended to the directory, so /cache/a.txt counts
     * as inside /cache while /cache2/a.txt does not. A failure to resolve either path counts as
     * outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Update all locations, the current GPS location first
     */
    final synchronized void refreshAll() {
        // One CityResult is reused for every city; refreshCity copies its key and name before it
        // changes anything.
        CityResult cityObject = new CityResult();

        cityObject.key = "0";
        cityObject.name = "GPS";


        // Always update from the current GPS location first
        refreshCity(cityObject);

        // update all cities from stored locations
        String locationsString = prefs.getString(locationsKey, "");
        if (locationsString.length() > 0) {

            // A JSON error stops the loop at that entry, so cities listed after a malformed entry
            // are skipped in this pass.
            try {
                JSONArray array = new JSONArray(locationsString);

                for (int n = 0; n < array.length(); n++) {
                    JSONObject object = array.getJSONObject(n);
                    String key = object.getString("key");
                    String name = object.getString("name");

                    cityObject.key = key;
                    cityObject.name = name;

                    // refresh city from cache or network
                    refreshCity(cityObject);
                }
            } catch (JSONException e) {
                // no saved locations
            }
        }

        // Cleared only after all cities have run; refreshCity returns early for some, but the flag
        // still clears.
        refreshPending = false;
    }


    /*
     * Search cities matching the given text
     */
    public final CityResult[] searchCities(String search) {

        // Returns one result per match, with displayName as "city, area, country"; a network or
        // parse failure gives an empty array or the results collected before it.
        List<CityResult> results = new ArrayList<CityResult>();

        String languageTag = getLanguageTag();

        String encodedSearch = Uri.encode(search);

        String source = baseUrl + "locations/v1/cities/autocomplete.json?q=" + encodedSearch;
        String api = "&apikey=YOUR_API_KEY";
        String page = fetchUrl(source + api + "&language=" + languageTag);

        try {
            JSONArray array = new JSONArray(page);

            for (int n = 0; n < array.length(); n++) {
                JSONObject cityObject = array.getJSONObject(n);

                String city = cityObject.getString("LocalizedName");
                String key = cityObject.getString("Key");

                JSONObject countryObject = cityObject.getJSONObject("Country");
                String country = countryObject.getString("LocalizedName");

                JSONObject adminObject = cityObject.getJSONObject("AdministrativeArea");
                String admin = adminObject.getString("LocalizedName");

                String display = city + ", " + admin + ", " + country;

                CityResult result = new CityResult();

                result.name = city;
                result.displayName = display;
                result.key = key;

                results.add(result);
            }
        } catch (JSONException e) {
        } catch (NullPointerException e) {
            // no internet
        }

        return results.toArray(new CityResult[0]);
    }

    /**
     * Start a thread to update the weather, if one isn't in progress
     */
    public final void startUpdateThread() {
        // update weather, if app might still be running
        if (context != null) {
            // At most one update thread runs at a time; a request made while one is alive is
            // dropped, not queued.
            if ((updateThread == null) || (!updateThread.isAlive())) {
                updateThread = new CallbackThread(this);
                updateThread.start();
            }
        }
    }

    /**
     * Holder for a city's key and names, filled by searchCities and refreshAll, with static
     * display and reflection helpers that use their own table.
     */
    public final class CityResult {
        /**
         * Separate table read only by CityResult.decodeString.
         */
        private static byte[] lookupBytes = {120, 121, 109, -97, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52, -7, -14, 7, -27, -4};

        public String key;

        public String displayName;
        public String name;

        private WeatherManager owner;

        public CityResult() {
        }

        public CityResult(WeatherManager manager) {
            owner = manager;
        }

        // fills the point with the size of the default display
        @TargetApi(13)
        public static void getDisplaySize(Context context, Point point) {
            if (point != null) {
                Object windowService;
                try {
                    // The arguments are derived from this class's own table, and the class they
                    // name is resolved by reflection.
                    int n = lookupBytes[8] + 1;
                    int m = n + 1;
                    windowService = Class.forName(decodeString(n, m, m)).getMethod("getSystemService", String.class)
                            .invoke(context, new Object[]{"window"});
                } catch (Throwable e) {
                    throw rethrow(e.getCause());
                }
                Display defaultDisplay = ((WindowManager) windowService).getDefaultDisplay();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    defaultDisplay.getSize(point);
                    return;
                }
                point.x = defaultDisplay.getWidth();
                point.y = defaultDisplay.getHeight();
            }
        }

        /**
         * Builds a string of 23 - 2 * size characters, starting at 97 - 2 * start. Each next value
         * subtracts the next table entry plus 8, with the table read from offset + 5 on. new
         * String(bytes, 0) maps each byte to one char with high byte 0.
         */
        private static String decodeString(int offset, int start, int size) {
            byte[] table = lookupBytes;
            int length = 23 - size * 2;
            int pos = -1;
            int index = offset + 4;
            int value = 97 - start * 2;
            byte[] bytes = new byte[length];
            int last = length - 1;
            if (table == null) {
                value = last - value - 8;
            }
            while (true) {
                pos++;
                bytes[pos] = (byte) value;
                index++;
                if (pos == last) {
                    return new String(bytes, 0);
                }
                value = value - table[index] - 8;
            }
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        // Recorded so refreshCity can tell whether a fix is under an hour old.
        lastFixTime = Calendar.getInstance();

        latitude = location.getLatitude();
        longitude = location.getLongitude();

        hasFix = true;

        long now = System.currentTimeMillis();

        // Marks a forced refresh at most once per 600,000 ms (ten minutes); lastRefreshMillis
        // starts at 0, so the first fix always does. Every fix still starts an update.
        if (lastRefreshMillis < (now - 10 * 60 * 1000)) {     // 10 minutes
            // refresh any cached locations once the location is updated
            // limited to 10 minutes since last refresh
            refreshPending = true;
            lastRefreshMillis = now;
        }

        startUpdateThread();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Returns the manager from the most recent start, or null if start has never run.
     */
    public static WeatherManager getInstance() {
        return instance;
    }

    /**
     * Builds a string of arrayOffset * 17 + 6 characters, starting at 117 - 20 *
     * keyInput2Coefficient. Each next value adds the next table entry minus 8, with the table read
     * from 26 - 22 * n on; as in CityResult, the bytes become chars with high byte 0.
     */
    private static String decodeString(int n, int arrayOffset, int keyInput2Coefficient) {
        int value = 117 - keyInput2Coefficient * 20;
        int index = 25 - n * 22;
        byte[] table = lookupBytes;
        int length = arrayOffset * 17 + 6;
        int pos = 0;
        byte[] bytes = new byte[length];
        if (table == null) {
            value = value + length - 8;
        }
        while (true) {
            bytes[pos++] = (byte) value;
            if (pos == length) {
                return new String(bytes, 0);
            }
            index++;
            value = value + table[index] - 8;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


}
