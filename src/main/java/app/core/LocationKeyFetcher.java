/*
 * Looks up one location by key on the weather service on its own thread and hands its localized
 * name and key to the owning WeatherManager through addLocation.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

final class LocationKeyFetcher extends Thread {

	private String locationKey;
	private WeatherManager owner;

	LocationKeyFetcher(WeatherManager source, String key) {
		owner = source;
		locationKey = key;
	}

	@Override
	public void run() {
		String lang = WeatherManager.getLanguageTag();
		String url = owner.baseUrl + "locations/v1/" + locationKey + ".json?apikey=YOUR_API_KEY"
		           + "&language=" + lang;
		String data = WeatherManager.fetchUrl(url);
		// A null response or any missing field makes this block throw, and the exception is
		// ignored, so in that case no location is added and the thread just ends.
		try {
			JSONObject obj = new JSONObject(data);
			String key = obj.getString("Key");
			String localName = obj.getString("LocalizedName");
			owner.addLocation(localName, key);
		} catch (JSONException e) {
		} catch (NullPointerException e) {
		}
	}
}
