/*
 * Preference whose click does one of two things, chosen by mode. Mode 0 shows a confirmation
 * dialog with the backup_settings text, giving the Yes button a BackupClickListener bound to the
 * VireProfileManager module and Cancel a CancelClickListener. Mode 1 opens FileBrowserActivity
 * from the tracked current activity, limited to ".vbf" files, then finishes the host settings
 * activity. Any other mode only reports the click as handled.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;

import com.gartalin.techdemo.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

public final class ProfileSettingsPreference extends Preference
   implements Preference.OnPreferenceClickListener {

   private int mode;
   /**
    * Context for the mode 0 dialog and its message text; host is the activity that mode 1
    * finishes.
    */
   private SettingsActivity settings;
   private SettingsActivity host;
   public ProfileSettingsPreference(SettingsActivity activity, int mode, SettingsActivity context) {
      super(activity);
      this.settings = activity;
      this.mode = mode;
      this.host = context;
      this.setOnPreferenceClickListener(this);
      // Not persistent, so clicking stores no value in shared preferences; the preference works
      // only as a button.
      this.setPersistent(false);
      this.setEnabled(true);
   }

   @Override
   public final boolean onPreferenceClick(Preference profilePref) {
      try {
         // Looked up on every click and passed only to the mode 0 backup listener.
         VireProfileManager profileManager = (VireProfileManager)ModuleRegistry.findModule("VireProfileManager");
         String className;
         AlertDialog.Builder alertDialogBuilder;
         int alertMessageStrRes;
         if(this.mode == 0) {
            alertDialogBuilder = new AlertDialog.Builder(this.settings);
            SettingsActivity activity = this.settings;
            alertMessageStrRes = R.string.backup_settings;

            CharSequence message;
            try {
               className = decodeName();
               Class<?> cls = Class.forName(className);
               Class<?>[] param = new Class<?>[1];
               param[0] = Integer.TYPE;
               Method methodResolve = cls.getMethod("getString", param);
               Object[] params = new Object[1];
               params[0] = alertMessageStrRes;
               // The message text is resolved through a reflectively found getString(int) on the
               // settings activity, the same as calling getString(R.string.backup_settings) on it.
               message = (CharSequence) methodResolve.invoke(activity, params);
            } catch (Throwable e) { throw e.getCause(); }
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setPositiveButton(android.R.string.yes, new BackupClickListener(this, profileManager));
            alertDialogBuilder.setNegativeButton(android.R.string.cancel, new CancelClickListener(this));
            alertDialogBuilder.show();
         } else if(this.mode == 1) {
            AppHost activity = ActivityTracker.currentActivity;
            Intent intent = new Intent(activity, FileBrowserActivity.class);
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            File directory = new File(root + "/Virelabs/launcher");

            // Starts browsing in Virelabs/launcher when that folder exists on external storage,
            // otherwise at the external storage root itself.
            if(directory.isDirectory() == true)
               root=root + "/Virelabs/launcher";

            intent.putExtra("file_path", root);
            ArrayList fileArray = new ArrayList();
            fileArray.add(".vbf");
            intent.putExtra("accepted_file_extensions", fileArray);

            int req_code = 128;
            // Started from the tracked current activity, so result code 128 is delivered to that
            // activity's onActivityResult, not to the settings screen that is closed next.
            activity.startActivityForResult(intent, req_code);
            this.host.finish();
         }

         // Returning true marks the click as consumed.
         return true;
      } catch (Throwable e) {
         // Rethrown unchecked, since onPreferenceClick cannot declare checked exceptions.
         throw rethrow(e);
      }
   }

   // Decodes the name of the class that getString is looked up on.
   private static String decodeName() {
      byte[] key = encodedKey;
      byte[] out = new byte[23];
      // Builds 23 bytes starting at 97; each next byte subtracts a key entry plus 8 from the
      // previous one, reading the key from index 4 onward.
      int v = 0+97;
      byte ls = 4;
      int pos = -1;

      if (key == null) {
         ls++;
         v = 4 + -22 - 8;
      }

      while (true) {
         out[++pos] = (byte) v;
         if (pos == 22)
            break;
         v += -key[ls++] - 8;
      }

      return new String(out, 0);
   }
   private static final byte[] encodedKey
      = new byte[]{10, -78, 94, -81, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52, -7, -14, 7, -27, -4};

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
