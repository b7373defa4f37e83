package app.core;

import com.gartalin.engine.VireJNI;

/**
 * Handed to the engine by passMethods; a DeferredCallTask calls a slot back on the thread that runs
 * it, and the slot is reported to the engine.
 */
public final class ResourceBridge {
    void invokeSlot(int slot) {
        // Every call reports 0 and 1f; only the slot number varies.
        VireJNI.updateInfo(0, "slot", slot, 1f);
    }
}
