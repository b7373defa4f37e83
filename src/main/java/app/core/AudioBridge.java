package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.gartalin.engine.VireJNI;

import java.io.InputStream;
import java.util.Iterator;
import java.util.PriorityQueue;

/**
 * Engine module that loads the pictures the engine selects (see PictureSelectHandler) on its own
 * thread: a picture is read from its uri, scaled to the asked size, given its effect and copied
 * into the engine's bitmap handle, which is the request id. The newest request loads first.
 */
public final class AudioBridge implements EngineModule, Runnable {
    private Context context;
    private HandlerThread thread;
    Handler handler;
    /**
     * The order comes from PriorityComparator; 11 is PriorityQueue's default capacity.
     */
    private final PriorityQueue<PriorityTable.Entry> pending = new PriorityQueue<PriorityTable.Entry>(11, new PriorityComparator(this));
    /**
     * Numbers each request; it only grows and is changed under the pending lock.
     */
    private int requests = 0;

    @Override
    public final void start(ActivityTracker engine) {
        context = engine.context;
        thread = new HandlerThread("picture loader");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public final void stop() {
        // Clears first, so runs still queued on the thread find nothing to do.
        synchronized (pending) {
            pending.clear();
        }
        thread.quit();
    }

    @Override
    public final void resume() {
    }

    @Override
    public final void pause() {
    }

    /**
     * Queues a picture, replacing a waiting request for the same id; cancel drops every waiting
     * request first. paletteSize is not used.
     */
    public final void load(String id, String uri, int width, int height, int paletteSize, boolean fx, String fxParams, boolean cancel) {
        synchronized (pending) {
            if (cancel)
                pending.clear();
            else
                cancel(id);
            // Incremented under the lock, so no two entries share a number.
            pending.add(new PriorityTable.Entry(id, uri, width, height, fx, fxParams, ++requests));
        }
        // One run per load. A run that finds the queue empty returns, so posts left over after a
        // cancel do nothing.
        handler.post(this);
    }

    // Drops the waiting requests for the id; a picture already loading still reaches the engine.
    public final void cancel(String id) {
        synchronized (pending) {
            Iterator<PriorityTable.Entry> it = pending.iterator();
            while (it.hasNext()) {
                if (it.next().id.equals(id))
                    it.remove();
            }
        }
    }

    // Loads the waiting picture of highest priority; a picture that can't be read is dropped.
    @Override
    public final void run() {
        PriorityTable.Entry entry;
        synchronized (pending) {
            entry = pending.poll();
        }
        if (entry == null)
            return;
        try {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(entry.uri));
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (bitmap == null)
                return;
            // Scaled to exactly the asked size, whatever the picture's aspect ratio.
            bitmap = Bitmap.createScaledBitmap(bitmap, entry.width, entry.height, true);
            if (entry.fx)
                bitmap = VireJNI.applyFxToBitmap(entry.fxParams, bitmap);
            // The id must parse as a long; a non-numeric id throws here and the picture is
            // dropped.
            VireJNI.bitmapToTexture(Long.parseLong(entry.id), bitmap);
        } catch (Exception e) {
            e.getMessage();
        }
    }
}
