package app.core;

import android.widget.Toast;

/**
 * Shows a toast on the UI thread: the string resource, with the text filled in where the string
 * has a placeholder.
 */
final class ToastShower
implements Runnable
{
  private VireProfileManager owner;
  private AppHost activity;
  private String text;
  private int stringResId;
  private int duration;

  ToastShower(VireProfileManager owner, AppHost activity, String text, int stringResId, int duration)
  {
    this.owner = owner;
    this.activity = activity;
    this.text = text;
    this.stringResId = stringResId;
    this.duration = duration;
  }

  @Override
  public final void run()
  {
    // Extra format arguments are ignored, so a string without a placeholder shows unchanged; a
    // null text prints as "null".
    Toast.makeText(this.activity, this.activity.getString(this.stringResId, this.text), this.duration).show();
  }
}
