/*
 * Engine module that tracks the Bluetooth adapter state and connection state and reports them as
 * JSON. start fetches the Bluetooth system service through a reflective call on the context, seeds
 * adapterState from the adapter when there is one, then registers one BluetoothReceiver for
 * adapter state and connection state broadcasts; stop unregisters it. The receiver, manager,
 * adapter and state fields are static, so every instance shares them. buildStatusJson turns the
 * two state ints into names, and publishStatus sends that JSON on the EventBus under
 * core.status.bluetooth.
 */
package app.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothModule implements EngineModule {
    private static final byte[] keyBytes = new byte[]{(byte) 11, (byte) 69, (byte) 75, (byte) 35, (byte) 21, (byte) -2, (byte) 22, (byte) 5, (byte) 2, (byte) 3, (byte) -46, (byte) 61, (byte) 20, (byte) 7, (byte) 14, (byte) -7, (byte) 17, (byte) 14, (byte) -62, (byte) 29, (byte) 52, (byte) 7, (byte) 14, (byte) -7, (byte) 27, (byte) 4};
    /**
     * Indexed by adapterState minus 10, so states 10 to 13 map to off, turning_on, on and
     * turning_off.
     */
    private static final String[] adapterStateNames = new String[]{"off", "turning_on", "on", "turning_off"};
    /**
     * Indexed directly by connectionState, 0 to 3.
     */
    private static final String[] connectionStateNames = new String[]{"disconnected", "connecting", "connected", "disconnecting"};
    private static BluetoothReceiver receiver = null;
    private static BluetoothManager bluetoothManager = null;
    private static BluetoothAdapter bluetoothAdapter = null;
    /**
     * Starts at 10, which maps to off, until start reads the adapter.
     */
    static int adapterState = 10;
    static int connectionState = 0;
    private Context context;

    static void publishStatus() {
        EventBus.sendTextEvent("core.status.bluetooth", 6, buildStatusJson().toString());
    }

    @Override
    public final void start(ActivityTracker state) throws Throwable {
        this.context = state.context;
        Context context = this.context;
        Object systemService;
        try {
            // The result is null-checked below, so without a manager or adapter the default state
            // stays and the receiver is still registered.
            systemService = Class.forName(decryptString()).getMethod("getSystemService", new Class[]{String.class}).invoke(context, new Object[]{"bluetooth"});
        } catch (Throwable th) {
            throw th.getCause();
        }
        // The assignments inside the condition store manager and adapter in the static fields even
        // when they turn out null.
        if ((bluetoothManager = (BluetoothManager) systemService) != null && (bluetoothAdapter = bluetoothManager.getAdapter()) != null) {
            adapterState = bluetoothAdapter.getState();
        }
        // One receiver serves both filters registered below, so stop needs a single unregister
        // call.
        receiver = new BluetoothReceiver(this);
        context = this.context;
        BluetoothReceiver bluetoothReceiver = receiver;
        IntentFilter intentFilter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
        try {
            // As with the service lookup, a failure inside the invoked method is rethrown as its
            // cause.
            Class.forName(decryptString()).getMethod("registerReceiver", new Class[]{BroadcastReceiver.class, IntentFilter.class}).invoke(context, new Object[]{bluetoothReceiver, intentFilter});
        } catch (Throwable th2) {
            throw th2.getCause();
        }
        context = this.context;
        bluetoothReceiver = receiver;
        intentFilter = new IntentFilter("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
        try {
            Class.forName(decryptString()).getMethod("registerReceiver", new Class[]{BroadcastReceiver.class, IntentFilter.class}).invoke(context, new Object[]{bluetoothReceiver, intentFilter});
        } catch (Throwable th3) {
            throw th3.getCause();
        }
    }

    @Override
    public final void stop() throws Throwable {
        Context context = this.context;
        BluetoothReceiver bluetoothReceiver = receiver;
        try {
            // The context is cleared only after unregistering succeeds, so a thrown failure leaves
            // it set.
            Class.forName(decryptString()).getMethod("unregisterReceiver", new Class[]{BroadcastReceiver.class}).invoke(context, new Object[]{bluetoothReceiver});
            this.context = null;
        } catch (Throwable th) {
            throw th.getCause();
        }
    }

    @Override
    public final void resume() {
    }

    @Override
    public final void pause() {
    }

    public String getStatus() {
        return buildStatusJson().toString();
    }

    static JSONObject buildStatusJson() {
        JSONObject status = new JSONObject();
        try {
            // Adapter state 12 gives index 2, on; connection state 2 gives connected.
            status.put("state", adapterStateNames[adapterState - 10]);
            status.put("connection_state", connectionStateNames[connectionState]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    // Decodes the class name stored in keyBytes
    private static String decryptString() {
        // Builds 23 bytes starting from 97; each later byte adds the next keyBytes entry, from
        // index 4 on, and subtracts 8. The index test runs before the step, so exactly 23 bytes
        // are written.
        int i3 = 3;
        int i2 = 97;
        int index = 0;
        byte[] bArr = keyBytes;
        byte[] bytes = new byte[23];
        if (bArr == null) {
            i2 = 97 + 22 - 8;
        }
        while (true) {
            bytes[index] = (byte) i2;
            if (index++ == 22) {
                return new String(bytes, 0);
            }
            i3++;
            i2 = i2 + bArr[i3] - 8;
        }
    }
}
