package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This module listens for the screen being switched on or off and passes the
 * new screen state to the controller, which is then refreshed.
 */

final class ScreenStateReceiver extends BroadcastReceiver {
	private ActivityTracker engineController ;

	/**
	 * Default constructor that stores a reference to the main runtime controller.
	 * 
	 * @param controller
	 *          Reference to the main runtime controller.
	 */

	ScreenStateReceiver(ActivityTracker controller) {
		engineController = controller ;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {

		/* Screen is off */

		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			engineController.setScreenOn(false) ;
			// Refresh comes after the screen flag is set, so the controller refreshes with the new
			// state.
			engineController.refresh() ;
		}

		/* Screen is on */

		else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			engineController.setScreenOn(true) ;
			engineController.refresh() ;
}}}
