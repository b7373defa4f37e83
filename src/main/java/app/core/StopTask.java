/*
 * Runnable that releases one permit on the texture manager's readySignal when run.
 */
package app.core;

final class StopTask implements Runnable {

    private TextureManager manager;

    StopTask(TextureManager textureManager) {
        this.manager = textureManager;
    }

    @Override
    public final void run() {
        this.manager.readySignal.release();
    }
}
