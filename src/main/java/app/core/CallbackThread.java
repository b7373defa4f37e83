/*
 * Thread that calls refreshAll on the given WeatherManager once, off the caller's thread.
 */
package app.core;

final class CallbackThread
extends Thread
{
  private WeatherManager target;

  CallbackThread(WeatherManager target)
  {
    this.target = target;
  }

  @Override
  public final void run() {
    this.target.refreshAll();
  }
}
