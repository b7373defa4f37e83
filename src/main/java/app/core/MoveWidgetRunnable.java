/*
 * Keeps a widget's requested top-left corner on the display and then applies the resulting
 * rectangle to that widget's layout holder in the shared screen layout. Everything happens in
 * run(), using the host, the position and the view given to the constructor.
 */
package app.core;

import android.graphics.Point;

final class MoveWidgetRunnable implements Runnable
{
    private WidgetHost host;

    private int left;
    private int top;

    private WidgetTextureHost widgetView;

    MoveWidgetRunnable(WidgetHost pHost, int left, int top, WidgetTextureHost hostView)
    {
        this.host = pHost;
        this.left = left;
        this.top = top;

        this.widgetView = hostView;
    }

    public final void run()
    {
        ScreenLayout sl = this.host.widgetContainer;
        int l = this.left;
        int t = this.top;
        WidgetTextureHost hostView = this.widgetView;

        int r;

        // screen bounds
        if (l < 0){
            l = 0;
        }
        if (t < 0){
            t = 0;
        }
        r = l + hostView.width;
        int b = t + hostView.height;

        Point dSize = new Point();
        WeatherManager.CityResult.getDisplaySize(sl.context, dSize);
        // A widget that runs past the right edge is shifted left by the overflow and keeps its
        // width. For example, with a display 1080 wide, l=900 and width 300, r is 1200, diff is
        // 120, so l becomes 780 and r becomes 1080. A widget wider than the display ends with a
        // negative l. The bottom edge is handled the same way.
        if (r > dSize.x)
        {
            final int diff = (r - dSize.x);
            r -= diff;
            l -= diff;
        }
        if (b > dSize.y)
        {
            int diff = (b - dSize.y);
            b -= diff;
            t -= diff;
        }

        // get layout
        LayoutHolder holder = sl.widgets.get(hostView.getAppWidgetId());
        // No bounds are applied when the container holds no layout holder for this widget id.
        if (holder != null)
        {
            holder.setBounds(l, t, r, b);
        }
    }
}
