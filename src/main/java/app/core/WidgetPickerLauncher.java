package app.core;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

/**
 * Starts the system widget picker with a freshly allocated widget id; the result comes back to the
 * current activity.
 */
final class WidgetPickerLauncher implements Runnable {
   private int widgetId;
   private WidgetHostManager host;

   WidgetPickerLauncher(WidgetHostManager widgetHostManager, int i) {
      this.host = widgetHostManager;
      this.widgetId = i;
   }

   @Override
   public final void run() {
      // A new id is allocated on every run, so each picker launch uses its own id.
      int allocateWidgetId = host.appWidgetHost.allocateAppWidgetId();
      AppHost currentActivity = ActivityTracker.currentActivity;
      String action = AppWidgetManager.ACTION_APPWIDGET_PICK;
      Intent intent = new Intent(action);
      String extra = AppWidgetManager.EXTRA_APPWIDGET_ID;
      intent.putExtra(extra, allocateWidgetId);
      // Request code 2 is how the activity's result handler tells a widget pick apart from other
      // results.
      currentActivity.startActivityForResult(intent, 2);
   }
}
