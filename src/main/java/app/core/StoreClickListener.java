/*
 * Opens its stored address with an ACTION_VIEW intent when its preference is clicked.
 * SettingsActivity attaches it to the preference whose address is the store developer page.
 */
package app.core;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

/**
 * This sub-listener listens for preference events and launches the application
 * market.
 */

final class StoreClickListener implements Preference.OnPreferenceClickListener {
	private SettingsActivity activity ;
	private String url ;

	StoreClickListener(SettingsActivity ctx, String address) {
		activity = ctx ;
		url = address ;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		Uri uri = Uri.parse(url) ;
		Intent intent = new Intent(Intent.ACTION_VIEW, uri) ;
		activity.startActivity(intent) ;
		// Returning true marks the click as handled.
		return true ;
	}
}
