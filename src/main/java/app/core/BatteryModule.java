/*
 * Engine module that tracks battery charge and power source and reports them as JSON. start
 * registers a BatteryReceiver for battery-change broadcasts through a reflective call on the
 * context, and stop unregisters it the same way. The level, scale, status and power values live in
 * package-visible static fields, so every instance shares them. buildStatusJson reads those
 * statics, getStatus returns its text, and publishStatus sends the same text on the EventBus under
 * core.status.battery.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryModule implements EngineModule {
    /**
     * Encoded bytes that decryptString turns into the class name whose methods start and stop
     * invoke by reflection.
     */
    private static final byte[] keyBytes = new byte[]{(byte) 19, (byte) 72, (byte) 100, (byte) 16, (byte) -21, (byte) 2, (byte) -22, (byte) -5, (byte) -2, (byte) -3, (byte) 46, (byte) -61, (byte) -20, (byte) -7, (byte) -14, (byte) 7, (byte) -17, (byte) -14, (byte) 62, (byte) -29, (byte) -52, (byte) -7, (byte) -14, (byte) 7, (byte) -27, (byte) -4};
    /**
     * Indexed directly by batteryStatus, so entries 2 to 5 give named states and 0 and 1 give
     * empty strings.
     */
    private static final String[] statusNames = new String[]{"", "", "charging", "discharging", "not_charging", "full"};
    static int batteryLevel = 0;
    /**
     * Starts at 1, so the level/scale division gives 0.0 rather than NaN before any update.
     */
    static int batteryScale = 1;
    static int batteryStatus = 1;
    /**
     * Bit 0 is AC, bit 1 USB and bit 2 wireless, as buildStatusJson tests them.
     */
    static int powerFlags = 0;
    private Context context;
    /**
     * Null until start and again after a successful stop; stop checks it to skip unregistering
     * when nothing is registered.
     */
    private BatteryReceiver receiver = null;

    static void publishStatus() {
        // Sends the same JSON text that getStatus returns.
        EventBus.sendTextEvent("core.status.battery", 6, buildStatusJson().toString());
    }

    @Override
    public final void start(ActivityTracker state) throws Throwable {
        this.context = state.context;
        this.receiver = new BatteryReceiver(this);
        Context context = this.context;
        BatteryReceiver batteryReceiver = this.receiver;
        IntentFilter intentFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        try {
            // A failure inside the invoked method arrives wrapped by reflection, so the catch
            // rethrows its cause.
            Class.forName(decryptString()).getMethod("registerReceiver", new Class[]{BroadcastReceiver.class, IntentFilter.class}).invoke(context, new Object[]{batteryReceiver, intentFilter});
        } catch (Throwable th) {
            throw th.getCause();
        }
    }

    @Override
    public final void stop() throws Throwable {
        // A stop before start, or a second stop, skips unregistering but still clears the context.
        if (this.receiver != null) {
            Context context = this.context;
            BatteryReceiver batteryReceiver = this.receiver;
            try {
                Class.forName(decryptString()).getMethod("unregisterReceiver", new Class[]{BroadcastReceiver.class}).invoke(context, new Object[]{batteryReceiver});
                // Cleared only after unregistering succeeds, so a thrown failure leaves the
                // receiver set.
                this.receiver = null;
            } catch (Throwable th) {
                throw th.getCause();
            }
        }
        this.context = null;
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
            // Level as a fraction of scale: level 45 with scale 100 gives 0.45.
            status.put("battery_level", ((float) batteryLevel) / ((float) batteryScale));
            status.put("battery_status", statusNames[batteryStatus]);
            // With powerFlags 3, ac_power and usb_power are true and wireless_power is false.
            status.put("ac_power", (powerFlags & 1) != 0);
            status.put("usb_power", (powerFlags & 2) != 0);
            status.put("wireless_power", (powerFlags & 4) != 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    // Decodes the class name stored in keyBytes
    private static String decryptString() {
        // Builds 23 bytes starting from 97; each later byte subtracts the next keyBytes entry,
        // from index 4 on, and 8 from the previous one. new String(bytes, 0) widens each byte to a
        // char with a zero high byte.
        int i3 = 3;
        int i2 = 0 + 97;
        byte[] bArr = keyBytes;
        int count = 0;
        byte[] bytes = new byte[23];
        if (bArr == null) {
            i2 = 97 - 23 - 8;
        }
        while (true) {
            int index = count;
            count++;
            bytes[index] = (byte) i2;
            i3++;
            if (count == 23) {
                return new String(bytes, 0);
            }
            i2 = i2 - bArr[i3] - 8;
        }
    }
}
