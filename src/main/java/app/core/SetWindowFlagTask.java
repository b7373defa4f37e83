/*
 * Runnable that shows or hides the system wallpaper behind the activity's window by adding or
 * clearing FLAG_SHOW_WALLPAPER according to enable; host is stored but not read.
 */
package app.core;

import android.view.Window;
import android.view.WindowManager;

final class SetWindowFlagTask
implements Runnable
{
  private AppHost host;
  private AppHost activity;
  private boolean enable;

  SetWindowFlagTask(AppHost host, AppHost activity, boolean enable)
  {
    this.host = host;
    this.activity = activity;
    this.enable = enable;
  }

  @Override
  public final void run() {
    Window w = this.activity.getWindow();
    // An activity with no window yet is left unchanged.
    if(w != null) {
      if(this.enable) {
        w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
      } else {
        w.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
      }
    }
  }
}
