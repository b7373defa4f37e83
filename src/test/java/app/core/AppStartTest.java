/*
 * Robolectric tests of the AppHost lifecycle: engine and module start-up, battery broadcasts,
 * window flags on resume, the engine lock under interrupt, and teardown. Each test gets a freshly
 * set-up AppHost and destroys it afterwards. Engine calls are checked through the lines
 * EngineOutput recorded.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import com.gartalin.engine.VireViewInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private ActivityController<AppHost> controller;

    @Before
    public void start() {
        // Cleared before setup, so start-up lines such as passMethods and init remain for the
        // checks.
        EngineOutput.clear();
        controller = Robolectric.buildActivity(AppHost.class).setup();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    private void battery(int level, int scale, int status, int plugged) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, scale);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        // Idling the main looper makes the receiver handle the broadcast before this returns.
        controller.get().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startInitialisesEngineAndStartsModules() {
        assertEquals(controller.get(), ActivityTracker.currentActivity);
        assertNotNull(EngineOutput.last("passMethods"));
        // The init line carries the app's package name.
        assertTrue(EngineOutput.last("init ").contains("com.gartalin.techdemo"));
        assertNotNull(ModuleRegistry.findModule("BatteryModule"));
        assertTrue(VireViewInterface.getEngine().running);
    }

    @Test
    public void batteryBroadcastReachesEngineOnceWhileUnchanged() {
        // Level 40 on a scale of 80 gives battery_level 0.5; plugged into USB gives usb_power true
        // and ac_power false.
        battery(40, 80, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        String sent = EngineOutput.last("sendEvent core.status.battery 6 ");
        assertTrue(sent, sent.contains("\"battery_level\":0.5") && sent.contains("\"battery_status\":\"charging\"")
                && sent.contains("\"usb_power\":true") && sent.contains("\"ac_power\":false"));
        int count = EngineOutput.find("sendEvent core.status.battery").size();
        // An identical second broadcast must not add another battery event.
        battery(40, 80, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals(count, EngineOutput.find("sendEvent core.status.battery").size());
    }

    @Test
    public void resumeAppliesHiddenStatusBarAndWallpaperToTheWindow() {
        AppHost activity = controller.get();
        // commit writes synchronously, so the following pause and resume read the new value.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("__engine_config__hidden_status_bar", true).commit();
        activity.wallpaperConfig = true;
        // Pausing and resuming makes the activity apply the preference and wallpaperConfig to its
        // window again.
        controller.pause().resume();
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, activity.contentView.getSystemUiVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) != 0);
        activity.wallpaperConfig = false;
        controller.pause().resume();
        // With wallpaperConfig cleared, the next resume removes the flag, so resume both sets and
        // clears it.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
    }

    // Interrupted while it waits, lock() still takes the lock and keeps the interrupt.
    @Test
    public void interruptedThreadStillTakesTheEngineLock() {
        TimeoutLock lock = VireViewInterface.getEngine().lock;
        Thread.currentThread().interrupt();
        lock.lock();
        boolean held = lock.isHeldByCurrentThread();
        // The lock is released before the asserts, so a failure can't leave the engine lock held.
        if (held)
            lock.unlock();
        // Thread.interrupted both checks and clears the flag, so the interrupt doesn't leak into
        // later code on this thread.
        assertTrue(Thread.interrupted());
        assertTrue(held);
    }

    @Test
    public void destroyStopsModulesAndEngine() {
        controller.pause().stop().destroy();
        assertNull(ModuleRegistry.findModule("BatteryModule"));
        assertNotNull(EngineOutput.last("onDestroy"));
        assertNull(ActivityTracker.currentActivity);
        // A new host is built so that the @After teardown has a live activity to pause, stop and
        // destroy.
        controller = Robolectric.buildActivity(AppHost.class).setup();
    }
}
