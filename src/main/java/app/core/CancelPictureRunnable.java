package app.core;

/**
 * Runs on the UI thread: drops the waiting load of the handler's current picture.
 */
final class CancelPictureRunnable implements Runnable {
    private final PictureSelectHandler handler;

    CancelPictureRunnable(PictureSelectHandler handler) {
        this.handler = handler;
    }

    /**
     * A load already running still finishes; only the waiting requests for pictureId are dropped.
     */
    @Override
    public final void run() {
        ((AudioBridge) ModuleRegistry.findModule("AudioBridge")).cancel(handler.pictureId);
    }
}
