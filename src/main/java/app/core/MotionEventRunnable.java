package app.core;

import android.view.MotionEvent;

/**
 * Defers pointer dispatch of an action and event so it can run later on another thread or queue.
 */
final class MotionEventRunnable
    implements Runnable
{

    private MotionEvent event;
    private int action;

    MotionEventRunnable(int i, MotionEvent motionEvent)
    {
        event = motionEvent;
        action = i;
    }

    @Override
    public final void run()
    {
        GestureDispatcher.dispatchPointer(action, event);
    }
}
