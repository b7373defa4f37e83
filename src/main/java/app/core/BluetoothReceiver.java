/*
 * Turns Bluetooth adapter broadcasts into BluetoothModule's static state and has the module
 * publish it after each one.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BluetoothReceiver extends BroadcastReceiver {
    private BluetoothModule owner;

    BluetoothReceiver(BluetoothModule bluetoothmodule) {
        owner = bluetoothmodule;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Each broadcast stores its state and publishes; a missing extra keeps the stored value.
        if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(intent.getAction())) {
            BluetoothModule.adapterState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", BluetoothModule.adapterState);
        } else {
            // Any action other than STATE_CHANGED is read as a connection-state change.
            BluetoothModule.connectionState = intent.getIntExtra("android.bluetooth.adapter.extra.CONNECTION_STATE", BluetoothModule.connectionState);
        }
        BluetoothModule.publishStatus();
    }
}
