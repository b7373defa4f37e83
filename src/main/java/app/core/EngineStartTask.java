/*
 * Runs on the engine thread. The first time, it creates and starts the shared ActivityTracker;
 * after that, it only counts one more request. Under the tracker's lock, and only if the tracker
 * is enabled, it initialises the engine, starts its worker and binds the app context. It then
 * tracks screen state: on one device it forces the screen on; elsewhere it registers a screen
 * on/off receiver and reads the current state from the PowerManager. Both branches end by
 * releasing one startSignal permit.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.gartalin.engine.VireViewInterface;

public final class EngineStartTask implements Runnable {

    private VireViewInterface.EngineThread engineThread;

    public EngineStartTask(VireViewInterface.EngineThread engineThread) {
        this.engineThread = engineThread;
    }

    @Override
    public final void run() {
        try {
            if (VireViewInterface.getEngine() == null) {
                VireViewInterface.setEngine(new ActivityTracker(VireViewInterface.getAppContext(), this.engineThread.workerLooper));
                // Read back through getEngine, so the steps below work on the stored instance.
                ActivityTracker engine = VireViewInterface.getEngine();
                // The finally block releases the lock even if a setup step throws.
                engine.lock.lock();
                try {
                    if (engine.enabled) {
                        engine.initEngine();
                        if (engine.worker != null) {
                            engine.worker.start();
                        }
                        Context context = engine.context;
                        try {
                            engine.bindContext(context);
                            // On this device the screen is treated as on, and no screen receiver
                            // is registered.
                            if ("yotaphone2".equals(Build.DEVICE)) {
                                engine.setScreenOn(true);
                            } else {
                                engine.screenReceiver = new ScreenStateReceiver(engine);
                                IntentFilter intentFilter = new IntentFilter("android.intent.action.SCREEN_ON");
                                intentFilter.addAction("android.intent.action.SCREEN_OFF");
                                // A high filter priority ranks this receiver early among receivers
                                // of the same broadcast.
                                intentFilter.setPriority(999);
                                ScreenStateReceiver receiver = engine.screenReceiver;
                                try {
                                    Object[] args = new Object[2];
                                    args[1] = intentFilter;
                                    args[0] = receiver;
                                    // registerReceiver(receiver, filter) is called reflectively on
                                    // the app context; the args array is filled in that parameter
                                    // order.
                                    Class.forName(VireProfileManager.decodeString(VireProfileManager.ENCODED_TABLE[50], VireProfileManager.ENCODED_TABLE[54], 112))
                                            .getMethod("registerReceiver", BroadcastReceiver.class, IntentFilter.class)
                                            .invoke(context, args);
                                } catch (Throwable e) {
                                    throw e.getCause();
                                }
                                // Seeds the starting state, since the receiver only reports later
                                // on/off broadcasts.
                                engine.setScreenOn(engine.powerManager.isScreenOn());
                            }
                        } catch (Exception e) {
                            // Setup exceptions are printed and swallowed, so the lock is still
                            // released and the request still counted.
                            e.printStackTrace();
                        }
                    }
                } finally {
                    engine.lock.unlock();
                }
                // A new engine starts at 1 and each later run adds 1; with no other changes, three
                // runs leave 3.
                this.engineThread.pendingRequests = 1;
            } else {
                this.engineThread.pendingRequests++;
            }
            // Released on both branches, after the request count is updated.
            this.engineThread.startSignal.release();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
