/*
 * Makes a widget view visible, both as an Android view and through its own widget-visibility flag.
 * AddWidgetRunnable posts it to the handler after adding a widget.
 */
package app.core;

import android.view.View;

final class ShowWidgetRunnable implements Runnable
{
    private WidgetHost host;
    private WidgetTextureHost widgetView;

    ShowWidgetRunnable(WidgetHost host, WidgetTextureHost hostView)
    {
        this.host = host;
        this.widgetView = hostView;
    }

    public final void run()
    {
        this.widgetView.setVisibility(View.VISIBLE);
        this.widgetView.setWidgetVisibility(true);
    }
}
