package app.core;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

/**
 * The launcher's app widget host. Its views render the widgets for the engine: streamed through a
 * texture slot while the engine can take streams, else as bitmaps.
 */
public class LauncherAppWidgetHost extends AppWidgetHost {
    public LauncherAppWidgetHost(AppHost context, int hostId) {
        // hostId identifies this host's widgets to the system, so it has to stay the same from run
        // to run.
        super(context, hostId);
    }

    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
        // Checked on every view creation, so widgets created before and after streams become
        // available can be of different kinds.
        if (TextureManager.acquireInstance() != null)
            return new NativeWidgetView(context);
        return new WidgetTextureHost(context);
    }
}
