package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class StateReceiver extends BroadcastReceiver {

    private CellularStatus status;

    StateReceiver(CellularStatus cellularStatus) {
        this.status = cellularStatus;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A missing "state" extra counts as false. The static flag is set before publishStatus
        // runs, so the handler sees the new value.
        CellularStatus.airplaneMode = intent.getBooleanExtra("state", false);
        CellularStatus.publishStatus(this.status);
    }
}
