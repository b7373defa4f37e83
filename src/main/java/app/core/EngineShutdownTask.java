package app.core;

import com.gartalin.engine.VireViewInterface;

/**
 * The stop counterpart of EngineStartTask, run on the EngineThread: each run takes back one
 * pending request, and the last one shuts the engine down and clears it unless the launcher
 * activity still uses it.
 */
public final class EngineShutdownTask implements Runnable {

    private VireViewInterface.EngineThread engineThread;

    public EngineShutdownTask(VireViewInterface.EngineThread engineThread) {
        this.engineThread = engineThread;
    }

    @Override
    public final void run() {
        try {
            ActivityTracker engine = VireViewInterface.getEngine();
            // Counts down only while an engine exists; a count that falls below zero is reset to
            // 0. For example, two starts then two stops: the second stop reaches 0 and shuts down.
            if (engine != null && --this.engineThread.pendingRequests <= 0) {
                this.engineThread.pendingRequests = 0;
                // While the launcher activity lives it keeps the engine, and its destroy takes it down.
                if (ActivityTracker.currentActivity == null) {
                    engine.shutdown();
                    // Cleared so the next start builds a new engine.
                    VireViewInterface.setEngine(null);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Released on every run, so the service's wait in onDestroy ends as soon as this is done.
            this.engineThread.stopSignal.release();
        }
    }
}
