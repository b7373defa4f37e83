/*
 * A single worker thread that sleeps until there is work, then runs the queued tasks and, if a
 * frame was asked for, steps the native engine and draws its surfaces. Other threads call post,
 * scheduleFrame and quit. These change state under this thread's monitor and wake it with
 * notifyAll. EGL is set up once at the start of run and stored in EglState. Drawing happens only
 * when that setup succeeded.
 */
package app.core;

import android.opengl.EGL14;

import com.gartalin.engine.VireJNI;

import java.util.ArrayList;
import java.util.Collections;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * The engine controller's worker: runs posted tasks and, for each requested frame, updates the
 * engine and draws every canvas in priority order. Without an EGL display the drawing is skipped.
 */
public final class RenderThread extends Thread {
    /**
     * There is no lock on this list. drawFrame sorts it and walks it on this thread.
     */
    final ArrayList<PlaybackControl> surfaces = new ArrayList<PlaybackControl>();
    private final ArrayList<Runnable> tasks = new ArrayList<Runnable>();
    private final TaskPriorityComparator order = new TaskPriorityComparator(this);
    private boolean frameScheduled = false;
    private boolean quit = false;
    // Set once an EGL display and context are made; without them no frame is drawn.
    private boolean haveEgl = false;

    public RenderThread() {
        super("VireRenderer");
    }

    static void scheduleFrame(RenderThread thread) {
        thread.scheduleFrame();
    }

    public synchronized void scheduleFrame() {
        frameScheduled = true;
        notifyAll();
    }

    public synchronized boolean isFrameScheduled() {
        return frameScheduled;
    }

    public void invalidateAll() {
        scheduleFrame();
    }

    public void addListener(String id, ActionCallback callback) {
        EventBus.addListener(id, callback);
    }

    public void removeListener(String id, ActionCallback callback) {
        EventBus.removeListener(id, callback);
    }

    public synchronized void post(Runnable task) {
        tasks.add(task);
        notifyAll();
    }

    public synchronized void quit() {
        quit = true;
        notifyAll();
    }

    @Override
    public void run() {
        initEgl();
        while (true) {
            ArrayList<Runnable> pending;
            synchronized (this) {
                // The loop guards against spurious wakeups. It exits only once there is a task, a
                // frame request or a quit.
                while (!quit && tasks.isEmpty() && !frameScheduled) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread the way quit does, and the queued tasks are
                        // not run.
                        return;
                    }
                }
                // Quit takes precedence over pending work, so tasks still queued at this point are
                // dropped.
                if (quit)
                    return;
                // Tasks are copied and the queue is cleared under the lock, then run outside it. A
                // task can therefore post more tasks without blocking, and those run on the next
                // pass.
                pending = new ArrayList<Runnable>(tasks);
                tasks.clear();
            }
            for (Runnable task : pending)
                task.run();
            boolean frame;
            // The flag is read and cleared only after the tasks run, so a frame a task schedules
            // is drawn in this same pass. A request that comes in during drawFrame sets the flag
            // again for the next pass.
            synchronized (this) {
                frame = frameScheduled;
                frameScheduled = false;
            }
            if (frame)
                drawFrame();
        }
    }

    private void drawFrame() {
        // The engine advances by the wall clock in milliseconds on every frame, even when there is
        // no EGL to draw with.
        VireJNI.updateEngine(System.currentTimeMillis());
        if (!haveEgl)
            return;
        // Surfaces are re-sorted by TaskPriorityComparator on every frame before any of them
        // draws.
        Collections.sort(surfaces, order);
        for (PlaybackControl surface : surfaces) {
            // A surface draws only when its frame state is 0 and beginFrame does not return 2.
            // Otherwise it skips drawFrame and endFrame but still gets finish below.
            if (surface.getFrameState() == 0 && surface.beginFrame() != 2) {
                surface.drawFrame();
                surface.endFrame();
            }
        }
        // finish runs in a second pass, after every surface has had its chance to draw.
        for (PlaybackControl surface : surfaces)
            surface.finish();
        try {
            // Keeps a continuously invalidated scene near 60 frames a second.
            Thread.sleep(16);
        } catch (InterruptedException e) {
        }
    }

    private void initEgl() {
        try {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            // Returning early at any step leaves haveEgl false, so tasks and engine updates still
            // run.
            if (display == null || display == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(display, new int[2]))
                return;
            // This requests 8 bits per RGBA channel, a 16-bit depth buffer and the ability to
            // render OpenGL ES 2.
            int[] attributes = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Only the first matching config is asked for and kept.
            if (!egl.eglChooseConfig(display, attributes, configs, 1, count) || count[0] == 0)
                return;
            // The context uses client version 2 and shares objects with no other context.
            EGLContext context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
            if (context == null || context == EGL10.EGL_NO_CONTEXT)
                return;
            EglState.setConfig(configs[0]);
            EglState.setContext(context);
            EglState.setSurface(EGL10.EGL_NO_SURFACE);
            EglState.setDisplay(display);
            haveEgl = true;
        } catch (Throwable e) {
            // No EGL here: frames update the engine but draw nothing.
        }
    }
}
