package app.core;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

/**
 * This sub-listener listens for preference events and launches the URL.
 */

final class WebsiteClickListener implements Preference.OnPreferenceClickListener {
	private SettingsActivity activity ;
	private String url ;

	WebsiteClickListener(SettingsActivity ctx, String address) {
		activity = ctx ;
		url = address ;
	}

	/* Launch preference URL */

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		Uri uri = Uri.parse(url) ;
		Intent intent = new Intent(Intent.ACTION_VIEW, uri) ;
		// Opens with a generic view intent, so the system picks the handler for the address; this
		// throws if none exists.
		activity.startActivity(intent) ;
		// Returning true marks the click as handled.
		return true ;
	}
}
