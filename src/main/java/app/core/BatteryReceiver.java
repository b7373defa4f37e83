/*
 * Receives battery broadcasts for BatteryModule and copies the level, scale, status and plugged
 * extras into its static fields. If an extra is missing, these fall back to 0, 1, 1 and 0.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BatteryReceiver extends BroadcastReceiver {
    private BatteryModule owner;

    BatteryReceiver(BatteryModule batterymodule) {
        owner = batterymodule;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra("level", 0);
        int scale = intent.getIntExtra("scale", 1);
        int status = intent.getIntExtra("status", 1);
        int plugged = intent.getIntExtra("plugged", 0);
        // publishStatus runs only when at least one of the four values differs from the stored
        // copy, so repeated identical broadcasts publish nothing. All four fields are written
        // before the call, so it reads a matching set.
        if (BatteryModule.batteryLevel != level || BatteryModule.batteryScale != scale || status != BatteryModule.batteryStatus || plugged != BatteryModule.powerFlags) {
            BatteryModule.batteryLevel = level;
            BatteryModule.batteryScale = scale;
            BatteryModule.batteryStatus = status;
            BatteryModule.powerFlags = plugged;
            BatteryModule.publishStatus();
        }
    }
}
