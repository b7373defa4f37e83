package app.core;

import android.content.DialogInterface;

/**
 * Dialog button handler bound to a VireProfileManager. The click itself does nothing.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    private VireProfileManager host;

    public DialogClickListener(VireProfileManager profileManager) {
        this.host = profileManager;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
