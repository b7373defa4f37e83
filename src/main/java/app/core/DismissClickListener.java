/*
 * Dialog button listener tied to a ThemePreference; its onClick body is empty, so a press only
 * closes the dialog.
 */
package app.core;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
   private ThemePreference owner;

   DismissClickListener(ThemePreference owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(DialogInterface dialog, int i) {
   }
}
