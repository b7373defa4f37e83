/*
 * Cancel-button handler for DialogOwner's reset dialogs; onClick takes no action, so cancel only
 * closes the dialog.
 */
package app.core;

import android.content.DialogInterface;

final class ResetCancelListener implements DialogInterface.OnClickListener {

    private DialogOwner owner;

    ResetCancelListener(DialogOwner preference) {
        this.owner = preference;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
