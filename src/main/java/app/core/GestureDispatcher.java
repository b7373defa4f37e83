/*
 * Routes touch input from windows into gesture messages and per-pointer touch calls. onTouchEvent
 * feeds each MotionEvent to a ScaleGestureDetector and a TouchTracker, and turns a two-finger drag
 * longer than 200 pixels into a multitouch_swipe message on EventBus. It then posts a copy of the
 * event to a WorkerThread, unless a scale or another window's open gesture has claimed input.
 * dispatchPointer forwards events to VireJNI.eventTouchInput and holds back repeated moves per
 * pointer in pendingEvents until resetPointers or an up clears that pointer's flag. All state is
 * static and shared, and start must run before touch events arrive.
 */
package app.core;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.gartalin.engine.VireJNI;

import org.json.JSONException;
import org.json.JSONObject;

public class GestureDispatcher {
    /**
     * Per pointer id, true once a move has been forwarded, so later moves are stashed instead of
     * sent. False or absent means the next move goes straight through. Guarded by pointerLock.
     */
    private static volatile SparseBooleanArray pressedPointers = new SparseBooleanArray();
    /**
     * Newest held-back move per pointer id. A replaced entry is recycled, so at most one event is
     * kept per pointer.
     */
    private static volatile SparseArray<MotionEvent> pendingEvents = new SparseArray<>();
    private static final Object pointerLock = new Object();
    /**
     * Null before start and after stop, and then dispatchEvent declines to post.
     */
    private static WorkerThread dispatchThread = null;
    /**
     * Before each touch that dispatchPointer forwards, the parent of this listener is asked to
     * invalidateAll.
     */
    private static LayerTree listener = null;
    /**
     * Together with activePointerId and gestureActive, set on ACTION_DOWN to record which window
     * and pointer opened the current gesture. The filter in onTouchEvent lets only that window's
     * events through while a gesture is open.
     */
    private static int activeWindowId = -1;
    private static int activePointerId = -1;
    private static boolean gestureActive = false;
    private static ScaleGestureDetector scaleDetector = null;
    private static GestureDispatcher.TouchTracker tracker = null;
    /**
     * Set when a scale turns the primary pointer's event into a cancel. While set, only the active
     * window's events are posted. Cleared on each down, on pointer up and on scale end.
     */
    private static volatile boolean swipeConsumed = false;
    /**
     * True from a second pointer going down, or from a scale beginning, until the pointer goes up
     * or the scale ends.
     */
    private static volatile boolean scaling = false;
    /**
     * Running product of the detector's per-step factors since the scale began, e.g. steps of 1.1
     * and 1.2 give 1.32.
     */
    private static volatile float scaleFactor = 1.0F;

    /**
     * Publishes an action/direction JSON object on the core.gesture channel. A JSON error is only
     * printed, and the object is still sent.
     */
    private static void sendSwipe(String action, String direction) {
        JSONObject object = new JSONObject();

        try {
            object.put("action", action);
            object.put("direction", direction);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        EventBus.sendTextEvent("core.gesture", 42, object.toString());
    }

    /**
     * Must run before onTouchEvent, which uses scaleDetector and tracker without a null check.
     */
    public static void start(Context ctx) {
        // ScaleListener writes the static scaling and scaleFactor fields that onTouchEvent reads.
        // Each call replaces both the detector and the tracker.
        scaleDetector = new ScaleGestureDetector(ctx, new GestureDispatcher.ScaleListener());
        tracker = new GestureDispatcher.TouchTracker(ctx, new GestureDispatcher.TouchToken());
        dispatchThread = new WorkerThread(30);
        // Priority 5 equals Thread.NORM_PRIORITY.
        dispatchThread.setPriority(5);
        dispatchThread.start();
    }

    public static void stop() {
        // running is cleared before workAvailable is released, so the worker finds running false
        // once woken.
        dispatchThread.running.set(false);
        dispatchThread.workAvailable.release();
        tracker = null;
        scaleDetector = null;
        // After this, dispatchEvent returns false and posts are dropped. onTouchEvent must not run
        // again until start, since scaleDetector is now null.
        dispatchThread = null;
    }

    public static void setListener(LayerTree layerTree) {
        listener = layerTree;
    }

    /**
     * Sets every known pointer's flag to false without removing it. Each pointer's next move is
     * then forwarded, and any move stashed for it is discarded.
     */
    public static void resetPointers() {
        synchronized(pointerLock) {
            int sz = pressedPointers.size();

            for(int i = 0; i < sz; ++i) {
                int id = pressedPointers.keyAt(i);
                pressedPointers.put(id, false);
            }

        }
    }

    /**
     * Returning false leaves ownership of the event with the caller, which recycles it.
     */
    private static boolean dispatchEvent(MotionEventRunnable event) {
        if (dispatchThread != null) {
            dispatchThread.post(event);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always returns true, so the event counts as consumed whether or not it was posted.
     */
    public static boolean onTouchEvent(int wid, MotionEvent ev) {
        int action = ev.getAction();
        int ptrId = -1;
        if (action == MotionEvent.ACTION_DOWN) {
            ptrId = ev.getPointerId(ev.getActionIndex());
            // A down on another window with the same pointer id as the open gesture first sends a
            // synthetic cancel to the old window through this same method. That closes the old
            // gesture (gestureActive becomes false) before the new one is recorded.
            if (gestureActive && activeWindowId != wid && ptrId == activePointerId) {
                MotionEvent cancelEvent = MotionEvent.obtain(ev);
                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                onTouchEvent(activeWindowId, cancelEvent);
                cancelEvent.recycle();
            }

            // Each new down starts with no scale or consumption carried over.
            swipeConsumed = false;
            scaling = false;
        }

        // The detector sees every event, including ones the filter below drops, so its scale
        // callbacks stay in step.
        scaleDetector.onTouchEvent(ev);
        GestureDispatcher.TouchTracker touchTracker = tracker;
        switch(ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_MOVE:
            // pointerCount is a 0/1 flag here, meaning a two-finger gesture is in progress. Only
            // pointer 0's latest position is recorded.
            if (touchTracker.pointerCount == 1) {
                touchTracker.currentY = ev.getY(0);
                touchTracker.currentX = ev.getX(0);
            }
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            // Starts the two-finger gesture at pointer 0's current position.
            touchTracker.pointerCount = 1;
            touchTracker.downY = ev.getY(0);
            touchTracker.downX = ev.getX(0);
            scaling = true;
            break;
        case MotionEvent.ACTION_POINTER_UP:
            touchTracker.pointerCount = 0;
            // Example: down at (100,500) and current (120,200) give dY=300, dX=20, dist≈300.7.
            // That is over 200, dY exceeds dX, and downY is greater than currentY, so "up" is
            // sent.
            float dY = Math.abs(touchTracker.downY - touchTracker.currentY);
            float dX = Math.abs(touchTracker.downX - touchTracker.currentX);
            float dist = (float) Math.sqrt(dY * dY + dX * dX);
            if (dist > 200.0F) {
                if (dY > dX) {
                    if (touchTracker.downY > touchTracker.currentY) {
                        sendSwipe("multitouch_swipe", "up");
                    } else {
                        sendSwipe("multitouch_swipe", "down");
                    }
                } else if (touchTracker.downX > touchTracker.currentX) {
                    sendSwipe("multitouch_swipe", "left");
                } else {
                    sendSwipe("multitouch_swipe", "right");
                }
            }

            // Ends the two-finger gesture and clears scale state whether or not a swipe was sent.
            touchTracker.pointerCount = 0;
            swipeConsumed = false;
            scaling = false;
        }

        // Posts when nothing has claimed input, or when the event comes from the window that
        // opened the current gesture. Other windows' events are dropped while a gesture is open or
        // a scale has consumed input.
        if (!swipeConsumed && !gestureActive || activeWindowId == wid) {
            // A copy is posted because the caller may recycle ev after return. The copy is
            // recycled here only when posting fails.
            MotionEvent copy = MotionEvent.obtain(ev);
            int actionIndex = ev.getActionIndex();
            // While scaling, the primary pointer's event becomes a cancel, and further events
            // count as consumed.
            if (scaling && actionIndex == 0) {
                ptrId = ev.getPointerId(actionIndex);
                copy.setAction(MotionEvent.ACTION_CANCEL);
                swipeConsumed = true;
            }

            MotionEventRunnable runnable = new MotionEventRunnable(wid, copy);
            // Switches on ev's raw action, not the copy's, so the cancel set above does not close
            // the gesture. Pointer down/up values also match no case here.
            switch(action) {
            case MotionEvent.ACTION_DOWN:
                // Records the owner window and pointer for the filter above and for the
                // cancel-on-new-down check.
                activeWindowId = wid;
                activePointerId = ptrId;
                gestureActive = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                gestureActive = false;
            }

            if (!dispatchEvent(runnable)) {
                copy.recycle();
            }
        }

        return true;
    }

    /**
     * Forwards one event to VireJNI.eventTouchInput, coalescing moves per pointer and keeping
     * pressedPointers and pendingEvents in step with downs, ups and cancels.
     */
    public static void dispatchPointer(int wid, MotionEvent event) {
        int rawAction = event.getAction();
        int pointerCount = event.getPointerCount();
        int pIndex = event.getActionIndex();
        int pId = event.getPointerId(pIndex);
        long eventTime = event.getEventTime();
        // With several pointers down, only events whose action index is 0 go on. Moves report
        // index 0, so they pass, while secondary pointer down/up events stop here.
        if (pointerCount > 1 && pIndex != 0) {
            return;
        }

        // An action index past the pointer count sends a cancel at 0,0 with no MotionEvent and
        // stops.
        if (pIndex >= pointerCount) {
            VireJNI.eventTouchInput(wid, MotionEvent.ACTION_CANCEL, pId, 0.0F, 0.0F, eventTime, pointerCount, (MotionEvent)null);
            return;
        }

        float x = event.getX(pIndex);
        float y = event.getY(pIndex);
        int action = rawAction & MotionEvent.ACTION_MASK;
        // Folds pointer down (5) and pointer up (6) onto ACTION_DOWN (0) and ACTION_UP (1).
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            action -= 5;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            Boolean pressed;
            synchronized(pointerLock) {
                pressed = pressedPointers.get(pId);
            }

            // A move was already sent for this pointer, so this event replaces any stashed one
            // (the old one is recycled) and nothing is sent now.
            if (pressed != null && pressed) {
                MotionEvent stashed = pendingEvents.get(pId);
                pendingEvents.put(pId, event);
                if (stashed != null) {
                    stashed.recycle();
                }

                return;
            }

            // Not pressed: a stashed move is discarded unless it is this very event, as when
            // ACTION_UP replays it, so the newer move goes out.
            MotionEvent stashed = pendingEvents.get(pId);
            if (stashed != null && !stashed.equals(event)) {
                pendingEvents.delete(pId);
                stashed.recycle();
            }
        }

        switch(action) {
        case MotionEvent.ACTION_DOWN:
            synchronized(pointerLock) {
                // Registers the pointer as not yet moved, so its first move is sent.
                pressedPointers.put(pId, false);
            }
            break;
        case MotionEvent.ACTION_UP: {
            // A held-back move is sent before the up, so the receiver gets the pointer's final
            // position.
            MotionEvent lastMove = pendingEvents.get(pId);
            if (lastMove != null) {
                // Cleared first, or the move would be stashed again instead of sent.
                synchronized(pointerLock) {
                    pressedPointers.put(pId, false);
                }
                dispatchPointer(wid, lastMove);
                pendingEvents.delete(pId);
            }

            synchronized(pointerLock) {
                // Removing the entry takes the pointer out of resetPointers' reach.
                pressedPointers.delete(pId);
            }
            break;
        }
        case MotionEvent.ACTION_MOVE:
            synchronized(pointerLock) {
                // Later moves for this pointer are stashed until resetPointers clears the flag.
                pressedPointers.put(pId, true);
            }
            break;
        case MotionEvent.ACTION_CANCEL: {
            // Cancel drops the pointer's flag and any stashed move without sending it.
            synchronized(pointerLock) {
                pressedPointers.delete(pId);
            }

            MotionEvent stashed = pendingEvents.get(pId);
            if (stashed != null) {
                pendingEvents.delete(pId);
                stashed.recycle();
            }
            break;
        }
        case MotionEvent.ACTION_OUTSIDE: {
            synchronized(pointerLock) {
                pressedPointers.delete(pId);
            }

            MotionEvent stashed = pendingEvents.get(pId);
            if (stashed != null) {
                pendingEvents.delete(pId);
                stashed.recycle();
            }

            // An outside is reported as a cancel first, then as itself.
            VireJNI.eventTouchInput(wid, MotionEvent.ACTION_CANCEL, pId, x, y, eventTime, pointerCount, (MotionEvent)null);
            break;
        }
        default:
            // Any other masked action returns without forwarding.
            return;
        }

        // Skipped when no listener is set or it has no parent.
        if (listener != null && listener.parent != null) {
            listener.parent.invalidateAll();
        }

        // Pointer down/up arrive here as down/up with pointer 0's coordinates.
        VireJNI.eventTouchInput(wid, action, pId, x, y, eventTime, pointerCount, event);
    }

    /**
     * Recycle that tolerates null, for callers holding an event that may be absent.
     */
    public static void recycleEvent(MotionEvent event) {
        if (event != null) {
            event.recycle();
        }

    }

    /**
     * Keeps 0 to 4 (down, up, move, cancel, outside) and maps every other value to 3 (cancel),
     * e.g. 5 (pointer down) becomes 3.
     */
    public static int normalizeAction(int a) {
        switch(a) {
        case 0:
            return 0;
        case 1:
            return 1;
        case 2:
            return 2;
        case 3:
            return 3;
        case 4:
            return 4;
        default:
            return 3;
        }
    }

    /**
     * Each callback publishes the running scale as JSON on core.gesture. Begin restarts the factor
     * at 1.0 and sets scaling, which makes onTouchEvent turn the primary pointer's posted events
     * into cancels.
     */
    static final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private ScaleListener() {
        }

        @Override
        public final boolean onScaleBegin(ScaleGestureDetector detector) {
            GestureDispatcher.scaleFactor = 1.0F;
            GestureDispatcher.scaling = true;
            JSONObject object = new JSONObject();

            try {
                object.put("action", "scale_start");
                object.put("scale", GestureDispatcher.scaleFactor);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            EventBus.sendTextEvent("core.gesture", 42, object.toString());
            return true;
        }

        @Override
        public final boolean onScale(ScaleGestureDetector detector) {
            // Compounds the step factor, e.g. 1.0 then 1.25 then 0.8 yields 1.0.
            GestureDispatcher.scaleFactor *= detector.getScaleFactor();
            JSONObject object = new JSONObject();

            try {
                object.put("action", "scale");
                object.put("scale", GestureDispatcher.scaleFactor);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            EventBus.sendTextEvent("core.gesture", 42, object.toString());
            return true;
        }

        @Override
        public final void onScaleEnd(ScaleGestureDetector detector) {
            // The end step's factor is folded in before scale_stop is reported.
            GestureDispatcher.scaleFactor *= detector.getScaleFactor();
            JSONObject object = new JSONObject();

            try {
                object.put("action", "scale_stop");
                object.put("scale", GestureDispatcher.scaleFactor);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            EventBus.sendTextEvent("core.gesture", 42, object.toString());
            // Clearing both flags stops onTouchEvent from converting events into cancels.
            GestureDispatcher.swipeConsumed = false;
            GestureDispatcher.scaling = false;
        }
    }

    /**
     * Empty marker. Its private constructor limits creation to code inside GestureDispatcher.
     */
    static final class TouchToken {
        private TouchToken() {
        }
    }

    /**
     * Holds the start and latest position of pointer 0 during a two-finger gesture. onTouchEvent
     * reads and writes the package-private fields directly.
     */
    public static final class TouchTracker {
        private Context ctx = null;
        private GestureDispatcher.TouchToken token = null;
        float downX;
        float downY;
        float currentX;
        float currentY;
        int pointerCount = 0;

        public TouchTracker(Context context, GestureDispatcher.TouchToken token) {
            this.ctx = context;
            this.token = token;
        }
    }
}
