/*
 * Updates WifiMonitor's static state from three Wi-Fi broadcasts and, after an update, posts the
 * status JSON as a text event on "core.status.wifi". The state and signal-level branches post only
 * on a change, while the connection branch posts every time.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

final class WifiReceiver extends BroadcastReceiver {

        private WifiMonitor monitor;

        WifiReceiver(WifiMonitor monitor) {
            this.monitor = monitor;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {

                // A missing extra defaults to 4, the unknown state, and out-of-range values are
                // forced to 4 too, so buildStatusJson's lookup stays in bounds.
                int curState = intent.getIntExtra("wifi_state", 4);
                if (curState != WifiMonitor.wifiState) {
                    if (curState < 0 || curState >= WifiMonitor.stateNames.length)
                        curState = 4;

                    WifiMonitor.wifiState = curState;
                    // State 1 is disabled, so the level resets to -1; every other state takes a
                    // fresh reading.
                    WifiMonitor.signalLevel = (curState != 1) ? WifiMonitor.currentSignalLevel() : -1;

                    EventBus.sendTextEvent("core.status.wifi",
                            6,
                            WifiMonitor.buildStatusJson().toString());
                }
            } else if (action.equals("android.net.wifi.RSSI_CHANGED")) {

                int sLevel = WifiMonitor.currentSignalLevel();
                // The event goes out only when the 0..100 level actually changes, which filters
                // out RSSI broadcasts that don't move it.
                if (sLevel != WifiMonitor.signalLevel) {
                    WifiMonitor.signalLevel = sLevel;

                    EventBus.sendTextEvent("core.status.wifi",
                            6,
                            WifiMonitor.buildStatusJson().toString());
                }
            } else if (action.equals("android.net.wifi.STATE_CHANGE")) {

                // Unlike the other branches, this one posts for every broadcast that carries
                // network info, even if connected did not change.
                NetworkInfo netInfo = intent.getParcelableExtra("networkInfo");
                if (netInfo != null) {

                    WifiMonitor.connected = netInfo.isConnected();

                    EventBus.sendTextEvent("core.status.wifi",
                            6,
                            WifiMonitor.buildStatusJson().toString());
                }
            }
        }
    }
