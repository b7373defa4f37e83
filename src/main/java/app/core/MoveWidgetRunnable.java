package app.core;

import android.graphics.Point;

/**
 * Moves a widget's layout bounds and keeps them on the display.
 */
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

        int nl;

        // screen bounds
        if (l < 0){
            l = 0;
        }
        if (t < 0){
            t = 0;
        }
        nl = l + hostView.width;
        int nt = t + hostView.height;

        Point dSize = new Point();
        WeatherManager.CityResult.getDisplaySize(sl.context, dSize);
        // Shifts the widget back by the overflow. For example, with width 300, display 1080 and
        // left 900, the right edge 1200 is 120 over, so left becomes 780. A widget wider than the
        // display can still end with a negative left.
        if (nl > dSize.x)
        {
            final int diff = (nl - dSize.x);
            nl -= diff;
            l -= diff;
        }
        if (nt > dSize.y)
        {
            int diff = (nt - dSize.y);
            nt -= diff;
            t -= diff;
        }

        // get layout
        LayoutHolder holder = sl.widgets.get(hostView.getAppWidgetId());
        // A widget with no layout holder is left unmoved.
        if (holder != null)
        {
            holder.setBounds(l, t, nl, nt);
        }
    }
}
