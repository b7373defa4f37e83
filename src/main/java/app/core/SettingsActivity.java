package app.core;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class creates a native settings page for the engine to store basic
 * configuration data.
 * 
 * The menus are registered as JSON under a settings key and the values are kept
 * with the SharedPreference API.
 */

public class SettingsActivity extends PreferenceActivity {
	private static HashMap <String, String> menus = new HashMap <String, String>() ;
	/**
	 * The colours are in ARGB form: opaque white marks an unselected profile or location entry,
	 * and the other marks the active one.
	 */
	private final int unselectedColor = 0xffffffff, selectedColor = 0xff33b6e6 ;
	private HashMap <String, Boolean> restartFlags = new HashMap <String, Boolean> () ;
	private boolean instanced = false ;
	private String instanceId = null ;
	private JSONObject values = null ;
	private String settingsKey = null ;
	private SharedPreferences prefs ;

	/**
	 * Builds the GUI of the activity. This takes the formatted preferences JSON
	 * data registered for the settings key and iterates through the settings
	 * groups and its sub-items to create the UI.
	 */

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;
		Intent intent = getIntent() ;
		Bundle extras = intent.getExtras() ;
		// extras is used without a null check, so starting this activity without extras throws
		// here.
		settingsKey = extras.getString("settings_key") ;
		settingsKey = (settingsKey == null) ? "main" : settingsKey ;

		String json = menus.get(settingsKey) ;
		// An unregistered key leaves the activity with an empty page.
		if (json == null) return ;
		JSONArray preferences = null ;

		try {
			JSONObject data = new JSONObject(json) ;
			setTitle(data.getString("menu_title")) ;
			instanced = data.getBoolean("per_instance") ;
			preferences = data.getJSONArray("menu_items") ;
		} catch (JSONException jsonexception) {
			jsonexception.getMessage() ;
			return ;
		}

		instanceId = null ;
		values = null ;

		if (instanced) {
			instanceId = extras.getString("instance_id") ;
			String data = extras.getString("values") ;
			try {
				// If the values are missing or invalid, values stays null, and onStop then sends
				// no event.
				values = (data == null) ? null : new JSONObject(data) ;
			} catch (JSONException e) {}
			prefs = getSharedPreferences("instanced", MODE_PRIVATE) ;
			SharedPreferences.Editor editor = prefs.edit() ;
			// The "instanced" file is cleared each time, so only defaults from this instance's
			// values appear.
			editor.clear() ;
			editor.commit() ;
			PreferenceManager manager = getPreferenceManager() ;
			// The preference screen is created only after the name is set, so its items persist to
			// the "instanced" file.
			manager.setSharedPreferencesName("instanced") ;
			setPreferenceScreen(manager.createPreferenceScreen(this)) ;
		} else {
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()) ;
			PreferenceManager manager = getPreferenceManager() ;
			setPreferenceScreen(manager.createPreferenceScreen(this)) ;
		}

		PreferenceScreen screen = getPreferenceScreen() ;
		screen.setPersistent(true) ;

		try {
			buildPreferences(screen, preferences) ;
		} catch (JSONException exception) {
			exception.getMessage() ;
			return ;
	}}

	/**
	 * For an instanced page, collects the current values of the settings, works
	 * out whether anything changed and whether the engine needs a restart, and
	 * sends the result as a "core.preferences" event.
	 */

	@Override
	protected void onStop() {
		if (instanced && values != null) {
			boolean restartEngine = false, changed = false ;

			try {
				JSONObject object = new JSONObject() ;
				object.put("instance_id", instanceId) ;
				JSONObject map = new JSONObject() ;
				Map <String, ?> settings = prefs.getAll() ;
				Iterator<String> keyIt = values.keys() ;

				while (keyIt.hasNext()) {
					String key = keyIt.next() ;
					Object value = settings.get(key) ;

					// Keys the user never touched fall back to the value the instance came in
					// with.
					if (value == null) {
						map.put(key, values.get(key)) ;
					} else {
						map.put(key, value) ;

						if (!values.get(key).toString().equals(value.toString())) {
							// A key's restart flag, when it has one, decides; otherwise only a
							// change to "configured" forces a restart.
							if (restartFlags.containsKey(key))
								restartEngine |= restartFlags.get(key) ;
							else if (key.equals("configured"))
								restartEngine = true ;
							changed = true ;
				}}}

				object.put("restart_engine", restartEngine) ;
				object.put("changed", changed) ;
				// The values map is sent as a JSON string nested inside the event, not as an
				// object.
				object.put("values", map.toString()) ;
				EventBus.sendTextEvent("core.preferences", 42, object.toString()) ;
			} catch (JSONException jsonexception) {}
		}

		super.onStop() ;
	}

	/**
	 * Builds the preference layouts or sub-layouts by reading the JSON data. The
	 * JSON data is used to create the appropriate preference item and holds basic
	 * configuration data on how to build the UI.
	 * 
	 * @param screen
	 *          Root preference object to modify and add items to.
	 * @param json
	 *          Array list of valid JSON objects describing each preference item.
	 * @throws JSONException
	 *           Thrown as the result of invalid entries in JSON data.
	 */

	private void buildPreferences(PreferenceGroup screen, JSONArray json) throws JSONException {
		for (int i = 0 ; i < json.length() ; i ++) {
			boolean scope = false ;
			Preference preference ;
			JSONObject item ;

			try {
				item = json.getJSONObject(i) ;
			} catch (Exception excp) { continue ; }

			String type = item.getString("type") ;

			if (type.equals("ListSetting")) {
				JSONArray list = item.getJSONArray("list") ;
				String [] labels = new String [list.length()], values = new String [list.length()] ;

				/* Parse array list and get name, value pairings */

				for (int k = 0 ; k < list.length() ; k ++) {
					JSONObject object = list.getJSONObject(k) ;
					String name = object.getString("name") ;
					String value = object.getString("value") ;
					labels[k] = name ;
					values[k] = value ;
				}

				ListPreference entry = new ListPreference(this) ;
				entry.setEntries(labels) ;
				entry.setEntryValues(values) ;
				preference = entry ;

			} else if (type.equals("Setting")) {
				preference = new Preference(this) ;
			} else if (type.equals("CheckBoxSetting")) {
				preference = new CheckBoxPreference(this) ;
			} else if (type.equals("EditTextSetting")) {
				preference = new EditTextPreference(this) ;
			} else if (type.equals("ColorPicker")) {
				ColorPickerPreference entry = new ColorPickerPreference(this) ;
				entry.enableAlpha = item.optBoolean("enable_alpha", false) ;
				preference = entry ;
			} else if (type.equals("SettingsView")) {
				preference = getPreferenceManager().createPreferenceScreen(this) ;
				scope = true ;
			} else if (type.equals("SettingsGroup")) {
				preference = new PreferenceCategory(this) ;
				scope = true ;
			} else if (type.equals("ProfileSetting")) {
				String name = item.getString("name") ;
				String theme = item.getString("theme") ;
				int itemType = item.optInt("item_type") ;
				// Profiles are matched as "name@theme" against the stored current profile.
				String activeProfile = prefs.getString("PROFILE_CURRENT", "") ;
				int color = activeProfile.equals(name + "@" + theme) ? selectedColor : unselectedColor ;
				ThemePreference entry = new ThemePreference(this, name, this, itemType, color, theme) ;
				preference = entry ;
			} else if (type.equals("WeatherSetting")) {

				/* Retrieve basic variables needed to initialize this instance */

				String name = item.getString("name") ;
				String locationKey = item.optString("location_key", "") ;
				int itemType = item.optInt("item_type", 0) ;
				String activeLocation ;

				if (instanced)
					activeLocation = (values == null) ? "" : values.optString("weather_location", "") ;
				else {
					activeLocation = prefs.getString("__engine_config__weather_location", null) ;
					// A missing new key means the value is still under the old key; it is moved
					// across once and the old key is removed.
					if (activeLocation == null) {

						/* Migrate the old location key to the new one */

						activeLocation = prefs.getString("WEATHER_CURRENT_LOCATION", "0") ;
						SharedPreferences.Editor editor = prefs.edit() ;
						editor.putString("__engine_config__weather_location", activeLocation) ;
						editor.remove("WEATHER_CURRENT_LOCATION") ;
						editor.commit() ;
				}}

				int color = unselectedColor ;

				// Item type 0 is selected when no location is set ("0"); item type 2 is selected
				// when its location key matches.
				if (itemType == 0 && activeLocation.equals("0"))
					color = selectedColor ;
				if (itemType == 2 && activeLocation.equals(locationKey))
					color = selectedColor ;
				preference = new LocationPreference(this, name, locationKey, itemType, this, color, instanced) ;
			} else if (type.equals("ResetSetting")) {
				int itemType = item.optInt("item_type", 0) ;
				preference = new DialogOwner(this, itemType, this) ;
			} else if (type.equals("BackupSetting")) {
				int itemType = item.optInt("item_type", 0) ;
				preference = new ProfileSettingsPreference(this, itemType, this) ;
			} else if (type.equals("UninstallSetting")) {
				String name = item.getString("application_title") ;
				String pkg = item.getString("package_name") ;
				preference = new UninstallPreference(this, name, pkg, this) ;
			} else continue ;

			/* Load, read and apply common properties of preferences here */

			String name = item.optString("name", ""), description = item.optString("summary", null) ;
			String configKey = item.optString("config", null), uri = item.optString("address", "") ;
			boolean restartEngine = item.optBoolean("restart_engine", false) ;
			boolean enabled = item.optBoolean("enabled", true) ;
			Object defaultValue = item.opt("default_value") ;

			/* Remember whether changing this setting requires an engine restart */

			restartFlags.put(configKey, restartEngine) ;
			preference.setTitle(name) ;

			/* Apply the following settings to all preferences, regardless of the type */

			if (description != null) preference.setSummary(description) ;
			if (defaultValue != null) preference.setDefaultValue(defaultValue) ;

			/* Setting this key will enable tracking of changes */

			if (configKey != null) {
				if (instanced) {
					preference.setKey(configKey) ;

					/* Use the instance's current value as the default value */

					try {
						if (values != null) preference.setDefaultValue(values.get(configKey)) ;
					} catch (JSONException ex) {}
				} else {

					/*
					 * The preference key gets a common prefix that also tells whether a
					 * change of this setting requires an engine restart.
					 */

					preference.setKey("__engine_config_" + (restartEngine ? "restart__" : "_") + configKey) ;
					String otherKey = "__engine_config_" + (restartEngine ? "_" : "restart__") + configKey ;

					/* Remove the value stored under the other prefix */

					if (prefs.contains(otherKey)) {
						SharedPreferences.Editor editor = prefs.edit() ;
						editor.remove(otherKey) ;
						editor.commit() ;
					}

					/* Store a boolean default value if none is saved yet */

					if (defaultValue != null && defaultValue instanceof Boolean) {
						String key = "__engine_config_" + (restartEngine ? "restart__" : "_") + configKey ;

						// Only Boolean defaults are written out directly, so a check box reads the
						// right state before it is first saved.
						if (!prefs.contains(key))
							prefs.edit().putBoolean(key, (Boolean) defaultValue).commit() ;
					}
				}
			}

			if (!enabled) preference.setEnabled(false) ;

			/* Open the known addresses when the preference is clicked */

			if (uri.equals("http://www.studio.example")) {
				preference.setOnPreferenceClickListener(new WebsiteClickListener(this, uri)) ;
			} else if (uri.equals("https://play.google.com/store/apps/developer?id=studio-example")) {
				preference.setOnPreferenceClickListener(new StoreClickListener(this, uri)) ;
			}

			preference.setPersistent(true) ;

			// The preference is added before its children are built, so the preference manager is
			// attached before nested items are added.
			screen.addPreference(preference) ;

			/* Recursively step into settings sub-layout and build its parameters */

			if (scope) {
				JSONArray list = item.getJSONArray("list") ;
				buildPreferences((PreferenceGroup) preference, list) ;
			}
		}
	}

	/**
	 * Registers the JSON menu for a settings key. An empty string removes the
	 * menu registered under that key.
	 * 
	 * @param title
	 *          Settings key of the menu.
	 * @param items
	 *          Menu description in JSON format.
	 */

	public static void registerMenu(String title, String items) {
		// An empty items string removes the menu for that key; a null string throws.
		if (items.length() == 0) {
			menus.remove(title) ;
		} else {
			menus.put(title, items) ;
}}}
