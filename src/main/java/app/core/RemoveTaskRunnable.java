/*
 * Runs on the render thread to remove one surface by id: it resumes the matching canvas with
 * false, flushes and pauses it, drops it from the surface list, then releases the latch.
 */
package app.core;

import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

final class RemoveTaskRunnable implements Runnable {
    private RenderThread owner;
    private int surfaceId;
    private CountDownLatch latch;

    RemoveTaskRunnable(RenderThread renderThread, int surfaceId, CountDownLatch latch) {
        this.owner = renderThread;
        this.surfaceId = surfaceId;
        this.latch = latch;
    }

    @Override
    public final void run() {
        Iterator it = this.owner.surfaces.iterator();
        while (it.hasNext()) {
            PlaybackControl canvas = (PlaybackControl) it.next();
            int id = canvas.getCanvasId();
            // getCanvasId serves as the surface id here. Only the first match is removed.
            if (id == this.surfaceId) {
                canvas.resume(false);
                canvas.flush();
                canvas.pause();
                it.remove();
                break;
            }
        }
        // Counted down whether or not a surface matched, so a caller awaiting the latch resumes
        // either way.
        this.latch.countDown();
    }
}
