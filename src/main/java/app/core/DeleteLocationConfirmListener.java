/*
 * OK-button handler for the delete-location dialog. It removes the owning preference's location
 * through its WeatherManager and then finishes the settings activity.
 */
package app.core;

import android.content.DialogInterface;

final class DeleteLocationConfirmListener implements android.content.DialogInterface.OnClickListener {

    private DeleteLocationListener owner;

    DeleteLocationConfirmListener(DeleteLocationListener listener) {
        owner = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // owner.owner is the LocationPreference whose delete icon opened this dialog.
        owner.owner.weatherManager.removeLocation(owner.owner.locationName);
        owner.owner.activity.finish();
    }
}
