/*
 * Timer task that asks the WeatherManager to start its update thread each time it fires.
 */
package app.core;

import java.util.TimerTask;

final class ResetTask  extends TimerTask  {
    private WeatherManager owner;
    ResetTask(WeatherManager owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.startUpdateThread();
    }
}
