/*
 * Runnable that adds one canvas renderer to its render thread's surface list and then asks that
 * thread to schedule a frame.
 */
package app.core;

final class AddTaskRunnable implements Runnable {
    private RenderThread owner;
    private CanvasRenderer surface;

    AddTaskRunnable(RenderThread renderThread, CanvasRenderer canvasSurface) {
        this.owner = renderThread;
        this.surface = canvasSurface;
    }

    @Override
    public final void run() {
        this.owner.surfaces.add(this.surface);
        RenderThread.scheduleFrame(this.owner);
    }
}
