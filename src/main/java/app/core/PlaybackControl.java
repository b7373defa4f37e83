package app.core;

/**
 * One canvas as the RenderThread drives it: getPosition, release and stop begin, draw and swap a
 * frame; getBufferLevel is the canvas id and getVolume its priority.
 */
public interface PlaybackControl {
    void flush();

    boolean isLooping();

    void notifyPaused();

    void setMuted(boolean mute);

    void prepare();

    void pause();

    int getPosition();

    void stop();

    void release();

    void setLooping(boolean hidden);

    void detachSurface();

    void mute();

    int getDuration();

    void finish();

    int getBufferLevel();

    int getVolume();

    boolean isStopped();
}
