package app.core;

import android.appwidget.AppWidgetHost;

/**
 * Owner of the launcher's app widget host, through which widget ids are allocated. It also
 * answers the engine's "vire.uninstall_app" requests, and its "vire.pick_widget" requests with
 * the system widget picker.
 */
public final class WidgetHostManager implements ActionCallback {
    public AppWidgetHost appWidgetHost;

    public WidgetHostManager(ActivityTracker tracker) {
        // Both listeners are registered with the tracker as soon as the manager is built.
        tracker.addListener("vire.uninstall_app", new UninstallPackageHandler(this, tracker));
        tracker.addListener("vire.pick_widget", this);
    }

    @Override
    public void onAction(String actionName, EventPayload payload) {
        // Ids come from the host that creates the widget views.
        appWidgetHost = WidgetHost.appWidgetHost;
        // The action name and payload are not checked, so any call opens the picker; this needs
        // currentActivity to be set.
        ActivityTracker.currentActivity.runOnUiThread(new WidgetPickerLauncher(this, -1));
    }
}
