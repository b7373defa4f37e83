/*
 * Relative layout that passes system window insets to its AppHost owner, applying them and
 * refreshing its layout unless the owner ignores insets.
 */
package app.core;

import android.content.Context;
import android.graphics.Rect;
import android.widget.RelativeLayout;

final class InsetsLayout extends RelativeLayout {
	private AppHost owner;

	InsetsLayout(AppHost owner, Context context) {
		super(context);
		this.owner = owner;
	}

	@Override
	protected final boolean fitSystemWindows(Rect r) {
		// Returns true in both branches, consuming the insets.
		if (owner.ignoreInsets)
			return true;
		owner.applyInsets(r);
		owner.refreshLayout();
		return true;
	}

}
