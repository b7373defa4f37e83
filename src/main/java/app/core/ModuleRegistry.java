/*
 * Static registry that creates the engine's fixed list of modules and drives their lifecycle.
 * initModules instantiates each listed class with its no-argument constructor and starts it; a
 * module whose creation or start throws an Exception is dropped silently. pause, resume and stop
 * then go to the kept modules in list order, stop clears the list, and findModule looks one up by
 * simple class name.
 */
package app.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public final class ModuleRegistry {
    private static final ArrayList<EngineModule> modules = new ArrayList();
    private static final ArrayList moduleClasses = new ArrayList(Arrays.asList(BatteryModule.class, BluetoothModule.class,
            CellularStatus.class, WifiMonitor.class, IconPackModule.class, VireProfileManager.class, WeatherManager.class,
            BillingManager.class, WallpaperController.class, PictureSelectHandler.class, AudioBridge.class));

    public static void initModules(ActivityTracker engine) throws Throwable {
        Iterator it = moduleClasses.iterator();
        while (it.hasNext()) {
            try {
                // newInstance needs an accessible no-argument constructor; a failure in it or in
                // start skips just that module.
                EngineModule module = (EngineModule) ((Class) it.next()).newInstance();
                module.start(engine);
                modules.add(module);
            } catch (Exception e) {
            }
        }
    }

    /**
     * A stop that throws ends the loop, so later modules are not stopped and the list is not
     * cleared.
     */
    public static void stopModules() throws Throwable {
        Iterator it = modules.iterator();
        while (it.hasNext()) {
            ((EngineModule) it.next()).stop();
        }
        modules.clear();
    }

    public static void resumeModules() {
        Iterator it = modules.iterator();
        while (it.hasNext()) {
            ((EngineModule) it.next()).resume();
        }
    }

    public static void pauseModules() {
        Iterator it = modules.iterator();
        while (it.hasNext()) {
            ((EngineModule) it.next()).pause();
        }
    }

    public static EngineModule findModule(String className) {
        Iterator it = modules.iterator();
        while (it.hasNext()) {
            EngineModule module = (EngineModule) it.next();
            // Matches the simple name only, such as BatteryModule; the first match in start order
            // wins.
            if (className.equals(module.getClass().getSimpleName())) {
                return module;
            }
        }
        return null;
    }
}
