package app.core;

import android.content.DialogInterface;

/**
 * Negative button handler of the new location dialog; the dialog closes by itself.
 */
final class CancelListener implements DialogInterface.OnClickListener {

    private LocationPreference owner;

    CancelListener(LocationPreference preference) {
        owner = preference;
    }

    /**
     * Leaves the preference as it was; nothing is saved on this path.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
