package app.core;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.SparseArray;
import android.view.Surface;

import com.gartalin.engine.VireViewInterface;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Streams widget views to the engine: each widget has a slot whose Surface feeds a texture of the
 * engine. Surfaces and textures are made and freed on the engine's thread, which holds the GL
 * context, while the caller waits.
 */
public final class TextureManager {
    static TextureManager instance = null;
    /**
     * Static, so it outlives an instance remade for a new worker thread.
     */
    static final SparseArray<TextureHolder> slots = new SparseArray<TextureHolder>();
    final Object slotLock = new Object();
    final Semaphore requestDone = new Semaphore(0);
    final Semaphore readySignal = new Semaphore(0);
    // True while slots stream to the engine.
    volatile boolean ready = false;
    private final RenderThread thread;

    TextureManager(RenderThread thread) {
        this.thread = thread;
    }

    /**
     * The manager of the running engine, made once the engine has a GL display to stream to.
     */
    static TextureManager acquireInstance() {
        ActivityTracker engine = VireViewInterface.getEngine();
        if (engine == null)
            return null;
        // Remade when the engine's worker changed, so tasks are not posted to an old thread.
        if (instance == null || instance.thread != engine.worker) {
            try {
                // Without a display there is no GL context to make textures in.
                if (EglState.getDisplay() == null)
                    return null;
            } catch (Throwable e) {
                // No EGL on this platform (as under Robolectric).
                return null;
            }
            instance = new TextureManager(engine.worker);
        }
        return instance;
    }

    /**
     * A new OES texture name; called on the engine's thread.
     */
    static int acquireTexture() {
        int[] names = new int[1];
        GLES20.glGenTextures(1, names, 0);
        return names[0];
    }

    // Runs the task on the engine's thread: at once when already there.
    private void post(Runnable task) {
        // Runs inline on the engine thread; posting there and then waiting in request would block
        // forever.
        if (Thread.currentThread() == thread)
            task.run();
        else
            thread.post(task);
    }

    // Runs a SurfaceInitializer or SurfaceReleaser and waits until it is done.
    final void request(Runnable task) {
        post(task);
        // Returns only after the task releases requestDone, so each request task must release
        // exactly one permit.
        requestDone.acquireUninterruptibly();
    }

    /**
     * A widget's slot, framed until the widget draws; null when the engine gave no texture.
     */
    TextureHolder createSlot(int width, int height, int[] regionBounds, int widgetId) {
        synchronized (slotLock) {
            TextureHolder holder = new TextureHolder(width, height, regionBounds, widgetId);
            holder.createSurface(true);
            // On failure the widget's old slot is left in place.
            if (holder.surface == null)
                return null;
            // The old slot is freed only after the new one exists, so a failed create leaves the
            // widget still streaming.
            releaseSlot(slots.get(widgetId));
            slots.put(widgetId, holder);
            ready = true;
            return holder;
        }
    }

    static void releaseSlot(TextureHolder holder) {
        // A widget with no slot yet gives null, which is ignored.
        if (holder != null)
            holder.releaseSurface(true);
    }

    /**
     * Frees every slot; the StopTask queued behind the releases tells when they have run.
     */
    static void releaseInstanceSlots() {
        TextureManager manager = instance;
        if (manager == null)
            return;
        synchronized (manager.slotLock) {
            // Posted without waiting; StopTask is queued after them, so its readySignal means all
            // of them have run.
            for (int i = 0; i < slots.size(); i++)
                manager.post(new SurfaceReleaser(slots.valueAt(i), true));
            slots.clear();
            manager.ready = false;
            manager.post(new StopTask(manager));
            manager.readySignal.acquireUninterruptibly();
            // The releases' requestDone permits were never awaited; dropping them keeps the next
            // request from returning early.
            manager.requestDone.drainPermits();
        }
    }

    final class TextureHolder {
        /**
         * Lets a task that holds only the holder reach its manager.
         */
        final TextureManager manager = TextureManager.this;
        final int widgetId;
        int width;
        int height;
        int[] regionBounds;
        volatile boolean resized = false;
        // Set when a frame was posted to the Surface.
        volatile boolean textureDirty = false;
        // Set when the whole Surface must be drawn again.
        final AtomicBoolean dirty = new AtomicBoolean(false);
        Surface surface = null;
        SurfaceTexture surfaceTexture = null;
        int oesTexture = 0;
        int textureId = 0;
        // GL names kept after the Surface was released without deleting them.
        int nativeHandle = 0;
        int nativeTexture = 0;

        TextureHolder(int width, int height, int[] regionBounds, int widgetId) {
            this.width = width;
            this.height = height;
            this.regionBounds = regionBounds;
            this.widgetId = widgetId;
        }

        void createSurface(boolean frame) {
            manager.request(new SurfaceInitializer(this, frame));
        }

        void releaseSurface(boolean delete) {
            manager.request(new SurfaceReleaser(this, delete));
        }

        // The engine's name of the slot's texture.
        int getTextureId() {
            return textureId;
        }
    }
}
