/*
 * Tracks Wi-Fi state, connection and signal level in static fields shared with WifiReceiver, which
 * updates them from broadcasts, and offers them as JSON. start takes a snapshot from the Wi-Fi
 * service and then registers one WifiReceiver for three broadcast actions. stop unregisters it and
 * drops the context, so start must run first. Reflective calls go through a class whose name
 * decodeString builds, and wrapped exceptions are rethrown as their cause.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/* this class is used to monitor the phone Wifi state */
public class WifiMonitor implements EngineModule {

    /**
     * Step table read only by decodeString.
     */
    private static final byte[] signalStrings = {
        57, 38, -97, 89, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52, -7, -14, 7, -27, -4
    };
    /**
     * Every call site subtracts 4 from this, so decodeString is always called with 0, 0, 0.
     */
    private static int decodeOffset = 4;
    private static WifiReceiver receiver = null;
    /**
     * -1 until a level is known, otherwise 0 to 100 from calculateSignalLevel with 101 levels.
     */
    static int signalLevel = -1;
    /**
     * Index into stateNames; 4 picks the empty name and is the fallback for unknown states.
     */
    static int wifiState = 4;
    static boolean connected = false;
    private static WifiManager wifiManager = null;
    private Context context;
    /**
     * Ordered to match WifiManager's WIFI_STATE_DISABLING (0) through WIFI_STATE_ENABLED (3), with
     * the empty string standing in for WIFI_STATE_UNKNOWN (4).
     */
    static final String[] stateNames = {"disabling", "disabled", "enabling", "enabled", ""};

    @Override
    public final void start(ActivityTracker engine) throws Throwable {

        this.context = engine.context;
        // first look at current Wifi state
        Object wifiService;
        try {
            int i = decodeOffset - 4;
            wifiService = Class.forName(decodeString(i, i, i)).getMethod("getSystemService",
                String.class).invoke(this.context, "wifi");
        } catch (Throwable e) {
            throw e.getCause();
        }
        wifiManager = (WifiManager) wifiService;


        // A null manager skips the snapshot and leaves the defaults: state 4, not connected and
        // level -1.
        if (wifiManager != null) {
            wifiState = wifiManager.getWifiState();
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            // Connection info exists also when no network is joined; its network id is then -1.
            connected = (connectionInfo != null) && (connectionInfo.getNetworkId() != -1);
            int level = -1;
            if (wifiManager != null) {
                if (connectionInfo != null) {
                    // The level is read whenever connection info exists, even when no network is
                    // joined.
                    level = WifiManager.calculateSignalLevel(connectionInfo.getRssi(), 101);
                }
            }
            signalLevel = level;
        }

        /* install Broadcast Handler */
        receiver = new WifiReceiver(this);
        Context ctx = this.context;
        WifiReceiver rec = receiver;
        Class<?> clazz;
        try {
            int i = decodeOffset - 4;
            clazz = Class.forName(decodeString(i, i, i));
            Method meth = clazz.getMethod("registerReceiver",BroadcastReceiver.class, IntentFilter.class);
            IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED");
            meth.invoke(ctx, rec, filter);
        } catch (Throwable e) {
            throw e.getCause();
        }

        ctx = this.context;
        rec = receiver;
        try {
            int i = decodeOffset - 4;
            clazz = Class.forName(decodeString(i, i, i));
            Method meth = clazz.getMethod("registerReceiver",BroadcastReceiver.class, IntentFilter.class);
            IntentFilter filter = new IntentFilter("android.net.wifi.RSSI_CHANGED");
            meth.invoke(ctx, rec, filter);
        } catch (Throwable e) {
            throw e.getCause();
        }

        ctx = this.context;
        rec = receiver;
        try {
            int i = decodeOffset - 4;
            clazz = Class.forName(decodeString(i, i, i));
            Method meth = clazz.getMethod("registerReceiver",BroadcastReceiver.class, IntentFilter.class);
            IntentFilter filter = new IntentFilter("android.net.wifi.STATE_CHANGE");
            meth.invoke(ctx, rec, filter);
        } catch (Throwable e) {
            throw e.getCause();
        }

    }

    @Override
    public final void stop() throws Throwable {
        Context ctx = this.context;
        Class<?> c = null;
        try {
            Object receiverObj = receiver;
            int i = decodeOffset - 4;
            c = Class.forName(decodeString(i, i, i));
            Method meth = c.getMethod("unregisterReceiver", BroadcastReceiver.class);
            meth.invoke(ctx, receiverObj);
        } catch (Throwable e) {
            throw e.getCause();
        }
        this.context = null;
    }

    @Override
    public final void pause() {
    }

    @Override
    public final void resume() {
    }
    static JSONObject buildStatusJson() {
        JSONObject data = new JSONObject();
        try {
            // wifiState must stay in 0..4, or this lookup throws ArrayIndexOutOfBoundsException,
            // which the JSONException catch does not handle; WifiReceiver clamps incoming states
            // for this reason.
            data.put("state", WifiMonitor.stateNames[WifiMonitor.wifiState]);
            data.put("connected", WifiMonitor.connected);
            data.put("level", WifiMonitor.signalLevel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Reads a fresh level rather than the cached signalLevel, and returns -1 before start or when
     * there is no connection info.
     */
    public static int currentSignalLevel() {
        int signalLevel = -1;
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                int rssi = wifiInfo.getRssi();
                signalLevel = WifiManager.calculateSignalLevel(rssi, 101);
            }
        }
        return signalLevel;
    }

    public String describe() {
        return buildStatusJson().toString();
    }

    /**
     * Produces 23 - 3*size characters. The first code comes from seed, and each next one is the
     * previous code minus signalStrings[k] minus 8, with k starting at 4 - 2*start; only the low 8
     * bits of each code are kept.
     */
    private static String decodeString(int start, int size, int seed) {
        byte[] keys = signalStrings;
        int len = 23 - size * 3;
        int k = 4 - start * 2;
        int j = 97 + seed * 4;
        int i = 0;

        byte[] tmp = new byte[len];
        if (keys == null) {
            j -= len;
            ++k;
            j = j - 8;
        }

        do {
            tmp[i] = (byte) j;
            if (++i == len) {
                return new String(tmp, 0);
            }

            j = j - keys[k] - 8;
            ++k;
        } while (true);
    }
}
