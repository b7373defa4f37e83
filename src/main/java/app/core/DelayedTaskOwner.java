package app.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Owns a tick counter that TickerUpdateRunnable and UpdateTask advance, at once or a second later
 * on the main thread.
 */
final class DelayedTaskOwner {
    /**
     * Bound to the main looper, so UpdateTask runs on the main thread whichever thread posts it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    int counter = 0;

    void update(int index) {
        // One past the index: update(4) leaves counter at 5.
        counter = index + 1;
    }

    static void postUpdate(DelayedTaskOwner owner, int index) {
        // Delay of 1000 ms, one second.
        handler.postDelayed(new UpdateTask(owner, index), 1000);
    }

    static void performUpdate(DelayedTaskOwner owner, int index) {
        owner.update(index);
    }
}
