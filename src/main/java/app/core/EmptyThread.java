package app.core;

/**
 * Thread whose run does nothing; it ends as soon as it starts.
 */
public final class EmptyThread
extends Thread
{
  @Override
  public final void run() {}
}
