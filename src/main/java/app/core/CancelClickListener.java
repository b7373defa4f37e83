/*
 * Listener for the Cancel button of the backup dialog that ProfileSettingsPreference builds;
 * onClick is empty, so pressing it only closes the dialog.
 */
package app.core;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
   private ProfileSettingsPreference owner;

   CancelClickListener(ProfileSettingsPreference owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(DialogInterface dialog, int i) {
   }
}
