package app.core;

import android.content.Context;
import android.widget.RelativeLayout;

import java.util.HashMap;

/**
 * The main activity's layout of app widget views, each placed through its LayoutHolder.
 */
public final class ScreenLayout extends RelativeLayout {
    public final HashMap<Integer, LayoutHolder> widgets = new HashMap<Integer, LayoutHolder>();
    final Context context;

    public ScreenLayout(Context context) {
        super(context);
        this.context = context;
    }

    // Each widget keeps the bounds its LayoutHolder gives it, whatever its layout params say.
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Runs first, so the holders' placement overrides the normal layout.
        super.onLayout(changed, l, t, r, b);
        for (LayoutHolder holder : widgets.values())
            holder.apply();
    }

    // Widgets are laid out as they are asked for; there is no other mode.
    static int getDefaultMode() {
        return 0;
    }
}
