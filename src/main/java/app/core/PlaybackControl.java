package app.core;

/**
 * One canvas as the RenderThread drives it: beginFrame, drawFrame and endFrame begin, draw and swap
 * a frame; getCanvasId is the canvas id and getPriority its priority.
 */
public interface PlaybackControl {
    void flush();

    boolean isPausedInForeground();

    void notifyPaused();

    void resume(boolean resume);

    void prepare();

    void pause();

    /**
     * RenderThread skips drawing this canvas when this returns 2.
     */
    int beginFrame();

    void endFrame();

    void drawFrame();

    void setHidden(boolean hidden);

    void detachSurface();

    void unlockRender();

    /**
     * RenderThread draws this canvas only while this returns 0.
     */
    int getFrameState();

    /**
     * Called on every canvas after all of them had their turn, drawn or not.
     */
    void finish();

    int getCanvasId();

    int getPriority();

    boolean isReleased();
}
