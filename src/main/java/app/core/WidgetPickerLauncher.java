/*
 * Task that allocates a fresh app widget ID from the WidgetHostManager's host and opens the system
 * widget picker for it from the tracked current activity. The pick result arrives in that
 * activity's onActivityResult under request code 2.
 */
package app.core;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

final class WidgetPickerLauncher implements Runnable {
   private int widgetId;
   private WidgetHostManager host;

   WidgetPickerLauncher(WidgetHostManager widgetHostManager, int widgetId) {
      this.host = widgetHostManager;
      this.widgetId = widgetId;
   }

   @Override
   public final void run() {
      // A new ID is allocated on every run and passed to the picker as EXTRA_APPWIDGET_ID, so the
      // chosen widget is bound to that ID.
      int appWidgetId = host.appWidgetHost.allocateAppWidgetId();
      AppHost currentActivity = ActivityTracker.currentActivity;
      Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      currentActivity.startActivityForResult(intent, 2);
   }
}
