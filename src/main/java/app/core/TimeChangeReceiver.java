/*
 * Receives time and locale broadcasts and passes them on to DateTimeMonitor. Time ticks, time
 * changes and time zone changes publish the date and time, flagged as changed for the last two,
 * unless the monitor has a publish pending. A pending publish instead absorbs the change flag. A
 * locale change reloads the time zone names, then publishes the pending state or the unchanged
 * date and time.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class TimeChangeReceiver  extends BroadcastReceiver {
    private DateTimeMonitor scheduler;
    TimeChangeReceiver(DateTimeMonitor host){
        this.scheduler = host;
    }
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean timeTick = action.equals(Intent.ACTION_TIME_TICK);
        boolean timeChanged = action.equals(Intent.ACTION_TIME_CHANGED);
        boolean timeZoneChanged = action.equals(Intent.ACTION_TIMEZONE_CHANGED);

        // Any action other than these four is ignored.
        if (!timeTick && !timeChanged && !timeZoneChanged) {
            if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                DateTimeMonitor.loadTimezoneNames();
                if (scheduler.pending) {
                    DateTimeMonitor.publishPending(this.scheduler);
                    return;
                }
                DateTimeMonitor.publishDateTime(false);
            }
            return;
        }
        // A tick alone gives false; a time or time zone change gives true.
        boolean changed = timeChanged | timeZoneChanged;
        if (scheduler.pending) {
            // The OR keeps a change recorded by an earlier broadcast even when this one is only a
            // tick.
            this.scheduler.timeChanged = this.scheduler.timeChanged | changed;
            return;
        }
        DateTimeMonitor.publishDateTime(changed);
    }
}
