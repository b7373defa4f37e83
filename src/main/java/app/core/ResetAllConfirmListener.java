/*
 * A confirm handler that trims the default SharedPreferences down to the owner's profile keys,
 * then finishes the owner's activity.
 */
package app.core;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

/**
 * Confirming the dialog removes all of the app's settings except the profile keys, then closes
 * the activity.
 */
final class ResetAllConfirmListener implements DialogInterface.OnClickListener {
    private DialogOwner owner;

    ResetAllConfirmListener(DialogOwner owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.owner.activity);
        // Keys are matched exactly against this list. A listed key that is not stored is simply
        // skipped.
        List<String> kept = Arrays.asList(this.owner.profileKeys);
        SharedPreferences.Editor editor = preferences.edit();
        // Removals only queue on the editor while the loop walks getAll's map. Nothing is applied
        // until commit.
        for (String key : preferences.getAll().keySet()) {
            if (!kept.contains(key))
                editor.remove(key);
        }
        // commit writes synchronously before finish, so the reset is already stored when the
        // screen closes.
        editor.commit();

        this.owner.activity.finish();
    }
}
