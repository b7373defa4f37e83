package app.core;

/**
 * Applies the stored visibility flags to the stored view; must run on the UI thread.
 */
final class UiVisibilityTask
implements Runnable
{
  private UiState host;
  
  UiVisibilityTask(UiState host)
  {
    this.host = host;
  }
  
  @Override
  public final void run() {
    this.host.view.setSystemUiVisibility(this.host.visibility);
  }
}
