/*
 * A dialog button handler whose click takes no action, for buttons needing no work.
 */
package app.core;

import android.content.DialogInterface;

final class NoOpClickListener implements android.content.DialogInterface.OnClickListener {
	private UninstallPreference owner;
	NoOpClickListener(UninstallPreference o) {
		owner = o;
	}
	@Override
	public void onClick(DialogInterface dialog, int i) {}
}
