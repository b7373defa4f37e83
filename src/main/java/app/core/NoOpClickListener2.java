package app.core;

import android.content.DialogInterface;

/**
 * Click listener that ignores the click. The owner is kept but never used.
 */
final class NoOpClickListener2 implements android.content.DialogInterface.OnClickListener {
	private DialogOwner owner;
	NoOpClickListener2(DialogOwner o) {
		owner = o;
	}
	@Override
	public void onClick(DialogInterface dialog, int i) {}
}
