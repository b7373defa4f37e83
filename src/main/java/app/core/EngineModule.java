/*
 * Lifecycle each engine module follows: start, pause, resume, stop.
 */
package app.core;

public interface EngineModule {
    void pause();

    void resume();

    void stop() throws Throwable;

    void start(ActivityTracker activityTracker) throws Throwable;
}
