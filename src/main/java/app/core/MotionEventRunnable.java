package app.core;

import android.view.MotionEvent;

/**
 * Defers pointer dispatch of a window's event so it can run later on another thread or queue.
 */
final class MotionEventRunnable
    implements Runnable
{

    private MotionEvent event;
    private int windowId;

    MotionEventRunnable(int windowId, MotionEvent motionEvent)
    {
        event = motionEvent;
        this.windowId = windowId;
    }

    @Override
    public final void run()
    {
        GestureDispatcher.dispatchPointer(windowId, event);
    }
}
