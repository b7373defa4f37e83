/*
 * Runnable that applies the host's visibility field to its content view, reading the value when it
 * runs rather than when it is built.
 */
package app.core;

final class UiVisibilityTask
implements Runnable
{
  private AppHost host;
  
  UiVisibilityTask(AppHost host)
  {
    this.host = host;
  }
  
  @Override
  public final void run() {
    this.host.contentView.setSystemUiVisibility(this.host.visibility);
  }
}
