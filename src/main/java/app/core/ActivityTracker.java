/*
 * Keeps the engine's lifecycle in one object. initEngine hands the Java-side objects and modules
 * to the native engine, bindContext hooks up gestures, location and the widget hosts, and shutdown
 * undoes this under the same lock that refresh uses. refresh reduces the screen, activity and
 * suspend state to one run flag and calls the engine's pause or resume only when that flag
 * changes. Each widget canvas is an ItemHolder keyed by its id in items, while layerStates in the
 * layer tree mirrors which ids exist. Renderers are added to and removed from the render thread
 * through posted tasks.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;

import com.gartalin.engine.VireJNI;
import com.gartalin.engine.VireViewInterface;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The engine controller: owns the render thread and the canvases of the widgets, hands the Java
 * side to the native engine, starts the engine modules and follows the screen and the activity.
 */
public final class ActivityTracker {
    // The main activity while it lives.
    public static AppHost currentActivity = null;

    public final Context context;
    /**
     * Taken by both refresh and shutdown, so the engine is never paused or resumed while it is
     * being taken down.
     */
    public final TimeoutLock lock = new TimeoutLock();
    /**
     * Set only after initEngine has finished every step, and cleared by shutdown; refresh keeps
     * the engine paused while it is false.
     */
    public volatile boolean running = false;
    public volatile boolean suspended = false;
    public boolean enabled = true;
    /**
     * Filled by createRenderer and emptied by removeWidget; the other per-id calls ignore ids that
     * are not in the map.
     */
    public final HashMap<Integer, ItemHolder> items = new HashMap<Integer, ItemHolder>();
    public PowerManager powerManager;
    public RenderThread worker;
    public ScreenStateReceiver screenReceiver = null;
    // The widget service uses the engine while its vire.widget_preferences listener is registered.
    public volatile boolean serviceHolds = false;
    public final LayerTree layers = new LayerTree(new HashMap<String, String>());
    private DateTimeMonitor dateTimeMonitor;
    private final LocationReporter locationReporter = new LocationReporter();
    /**
     * All three flags start true, so a first refresh that finds the activity paused sees a change
     * and pauses the engine and its modules.
     */
    private boolean screenOn = true;
    private boolean resumed = true;
    private boolean engineResumed = true;

    /**
     * The render thread is created here but not started; ensureRunning starts it.
     */
    public ActivityTracker(Context context, Looper looper) {
        this.context = context;
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.worker = new RenderThread();
        this.layers.parent = this.worker;
    }

    public void addListener(String id, ActionCallback callback) {
        EventBus.addListener(id, callback);
        // Only a callback that is a VireViewInterface changes serviceHolds, and AppHost.onDestroy
        // reads that flag to decide whether to shut the engine down.
        if (callback instanceof VireViewInterface)
            serviceHolds = true;
    }

    public void removeListener(String id, ActionCallback callback) {
        EventBus.removeListener(id, callback);
        if (callback instanceof VireViewInterface)
            serviceHolds = false;
    }

    /**
     * Hands the Java side to the engine, initialises it and starts the engine modules.
     */
    public void initEngine() throws Throwable {
        // The modules must exist before the findModule lookups below, since those lookups supply
        // the engine's module objects.
        ModuleRegistry.initModules(this);
        // EventBus.dispatchEvent(String, int, byte[]) is the only Java method handed to the engine
        // for calling back.
        Method[] methods = {EventBus.class.getMethod("dispatchEvent", String.class, int.class, byte[].class)};
        VireJNI.passMethods(methods, new Class[]{EventBus.class}, new ResourceBridge(), currentActivity,
                new ContactsLoader(context), layers,
                (BatteryModule) ModuleRegistry.findModule("BatteryModule"),
                (CellularStatus) ModuleRegistry.findModule("CellularStatus"),
                (WifiMonitor) ModuleRegistry.findModule("WifiMonitor"),
                (BluetoothModule) ModuleRegistry.findModule("BluetoothModule"),
                new WidgetRenderer(this),
                (AudioBridge) ModuleRegistry.findModule("AudioBridge"),
                (VireProfileManager) ModuleRegistry.findModule("VireProfileManager"),
                (IconPackModule) ModuleRegistry.findModule("IconPackModule"),
                (WeatherManager) ModuleRegistry.findModule("WeatherManager"));
        VireJNI.init(new String[]{context.getPackageName(), context.getFilesDir().getAbsolutePath()});
        VireJNI.onCreate(false);
        dateTimeMonitor = new DateTimeMonitor(context, layers);
        dateTimeMonitor.register();
        MediaNotificationService.soundController = new SoundController();
        running = true;
    }

    public void bindContext(Context context) {
        GestureDispatcher.start(context);
        GestureDispatcher.setListener(layers);
        EngineService.setEngine(layers);
        try {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(
                    LocationManager.PASSIVE_PROVIDER, 60 * 60 * 1000, 5000.0f, locationReporter);
        } catch (SecurityException e) {
            // Without the location permission the engine gets no fixes.
        }
        // These objects are built with this tracker for their side effects and are not kept here.
        new ApplicationLauncher(this);
        new WidgetHostManager(this);
    }

    public void setScreenOn(boolean on) {
        screenOn = on;
    }

    public void setResumed(boolean resumed) {
        this.resumed = resumed;
    }

    /**
     * Pauses or resumes the engine and its modules to match the screen and the activity.
     */
    public void refresh() {
        lock.lock();
        try {
            // For example, turning the screen off gives run false; if engineResumed was true, the
            // engine and its modules pause. When the screen is on and the activity is resumed
            // again, run is true, so they resume.
            boolean run = running && screenOn && resumed && !suspended;
            if (run != engineResumed) {
                engineResumed = run;
                if (run) {
                    VireJNI.onResume();
                    ModuleRegistry.resumeModules();
                } else {
                    VireJNI.onPause();
                    ModuleRegistry.pauseModules();
                }
            }
            // Every refresh while running redraws all canvases, even when the run state did not
            // change.
            if (run)
                worker.invalidateAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reuses the holder for an id and overwrites its config on each call, but builds a renderer
     * only once. New holders start visible, and the renderer joins the render thread through a
     * posted task.
     */
    public PlaybackControl createRenderer(int id, String config) {
        ItemHolder item = items.get(id);
        if (item == null) {
            item = new ItemHolder();
            item.visible = true;
            items.put(id, item);
        }
        item.config = config;
        if (item.renderer == null) {
            CanvasRenderer renderer = new CanvasRenderer(context, layers, false, false, id, config);
            item.renderer = renderer;
            layers.layerStates.put(id, Boolean.TRUE);
            worker.post(new AddTaskRunnable(worker, renderer));
        }
        return item.renderer;
    }

    public void ensureRunning() {
        // Thread.start works only once, so the NEW check stops repeated calls from failing; after
        // quit the thread is not started again.
        if (worker.getState() == Thread.State.NEW)
            worker.start();
    }

    public void apply() {
        worker.invalidateAll();
    }

    public void applyConfig(int id, String config) {
        ItemHolder item = items.get(id);
        if (item != null)
            item.config = config;
    }

    public void setVisible(int id, boolean visible) {
        ItemHolder item = items.get(id);
        if (item != null) {
            item.visible = visible;
            if (item.renderer != null)
                item.renderer.setHidden(!visible);
        }
    }

    public void updateVisibility(int id, boolean visible) {
        ItemHolder item = items.get(id);
        // Only a CanvasRenderer is touched: becoming visible prepares it, and becoming hidden
        // clears its foregrounded flag.
        if (item != null && item.renderer instanceof CanvasRenderer) {
            if (visible)
                item.renderer.prepare();
            else
                ((CanvasRenderer) item.renderer).foregrounded.set(false);
        }
    }

    public Bitmap captureBitmap(int id) {
        ItemHolder item = items.get(id);
        // Returns null for an unknown id or a renderer that is not a CanvasRenderer; otherwise it
        // flags a capture, forces a redraw and returns whatever takeSnapshot gives.
        if (item == null || !(item.renderer instanceof CanvasRenderer))
            return null;
        CanvasRenderer renderer = (CanvasRenderer) item.renderer;
        renderer.captureRequested = true;
        worker.invalidateAll();
        return renderer.takeSnapshot();
    }

    public void removeWidget(int id) {
        // The map entry and the layer state go at once, whether or not a renderer existed.
        ItemHolder item = items.remove(id);
        layers.layerStates.remove(id);
        if (item != null && item.renderer != null && worker.isAlive()) {
            CountDownLatch latch = new CountDownLatch(1);
            worker.post(new RemoveTaskRunnable(worker, id, latch));
            try {
                // Waits at most 2 seconds for the render thread to drop the renderer, then returns
                // anyway.
                latch.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        }
    }

    public String getInfo(int id) {
        ItemHolder item = items.get(id);
        return item == null ? null : item.config;
    }

    /**
     * Stops the modules and the render thread and takes the engine down.
     */
    public void shutdown() throws Throwable {
        lock.lock();
        try {
            // A second call, or a call after a failed initEngine, returns here without doing
            // anything.
            if (!running)
                return;
            running = false;
            EngineService.setEngine(null);
            GestureDispatcher.stop();
            ModuleRegistry.stopModules();
            worker.quit();
            if (screenReceiver != null) {
                try {
                    context.unregisterReceiver(screenReceiver);
                } catch (IllegalArgumentException e) {
                    // EngineStartTask sets the receiver even when its registration fails.
                }
                screenReceiver = null;
            }
            if (dateTimeMonitor != null && dateTimeMonitor.registered)
                context.unregisterReceiver(dateTimeMonitor.receiver);
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationReporter);
            // The engine is destroyed before it is deinitialised, and only after the modules, the
            // render thread and the receivers are stopped.
            VireJNI.onDestroy();
            VireJNI.deinit();
            // The engine is gone, and with it every listener registered with it.
            EventBus.clearListeners();
        } finally {
            lock.unlock();
        }
    }
}
