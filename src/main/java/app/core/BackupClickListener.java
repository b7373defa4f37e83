/*
 * Backs up the app's data directory when the dialog button is pressed. It reflectively gets the
 * application info and the package name from the profile manager's context. If a preferences XML
 * exists at a fixed legacy path, it copies that file into the data directory's shared_prefs
 * folder. It then passes the whole data directory to VireProfileManager.exportProfiles, which
 * writes a timestamped .vbf file on external storage. On success it posts a ToastShower with the
 * file path to the tracked current activity's UI thread, and checked exceptions leave onClick
 * unchecked through rethrow.
 */
package app.core;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import com.gartalin.techdemo.R;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;

final class BackupClickListener implements DialogInterface.OnClickListener {
    private ProfileSettingsPreference host;
    private VireProfileManager profileManager;

    BackupClickListener( ProfileSettingsPreference host, VireProfileManager profileManager) {
        this.host = host;
        this.profileManager = profileManager;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        try {
            File src = null;
            // The pattern is a two-digit year, month, day, an underscore, then hour and minute, so
            // two backups made in the same minute get the same file name.
            String date = new SimpleDateFormat("yy-MM-dd_HHmm").format(new Date());
            Context ctx = this.profileManager.host.context;
            Object applicationInfo;
            try {
                // This calls a no-argument method on the context by reflection, with the class and
                // method names built by decodeString from table entries; the dataDir field is read
                // from its result below.
                applicationInfo = Class.forName(VireProfileManager.decodeString(VireProfileManager.ENCODED_TABLE[94] - 1,
                        VireProfileManager.ENCODED_TABLE[25], VireProfileManager.ENCODED_TABLE[7]))
                        .getMethod(VireProfileManager.decodeString(VireProfileManager.ENCODED_TABLE[116], 144,
                                VireProfileManager.ENCODED_TABLE[128]), null)
                        .invoke(ctx, null);
            } catch (Throwable e) {
                // This unwraps the reflective failure, so the invoked method's own exception
                // reaches the outer catch instead of the reflection wrapper.
                throw e.getCause();
            }
            String path = (String) Class.forName(VireProfileManager.decodeString(VireProfileManager.ENCODED_TABLE[91], 187,
                    VireProfileManager.ENCODED_TABLE[7])).getField("dataDir").get(applicationInfo);
            // src is the data directory: it is the root that the legacy preferences are copied
            // into and also the source passed to exportProfiles.
            src = new File(path);
            try {
                // The package name is used twice, both in the legacy source path and in the
                // destination file name.
                path = (String) Class.forName(VireProfileManager.decodeString(VireProfileManager.ENCODED_TABLE[94] - 1,
                        VireProfileManager.ENCODED_TABLE[25], VireProfileManager.ENCODED_TABLE[7]))
                        .getMethod("getPackageName", null).invoke(ctx, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            String shared = "/dbdata/databases/" + path + "/shared_prefs/" + path + "_preferences.xml";
            File xmlPrefs = new File(shared);
            // The copy happens only when the legacy file exists; otherwise the export runs on the
            // data directory as it stands.
            if (xmlPrefs.exists()) {
                shared = src.getPath() + "/shared_prefs/";
                // An empty string marks a missing shared_prefs folder, which the next block
                // creates before the file name is appended.
                shared = new File(shared).isDirectory() ? shared : "";
                if (shared.length() == 0) {
                    shared = src.getPath() + "/shared_prefs/";
                    new File(shared).mkdirs();
                }
                shared = shared + path + "_preferences.xml";
                File dst = new File(shared);
                try {
                    VireProfileManager.copyFile(xmlPrefs, dst);
                } catch (IOException ex) {
                    // A failed copy is ignored, so the export below still runs.
                    ex.getMessage();
                }
            }
            shared = Environment.getExternalStorageDirectory().getAbsolutePath();
            shared += "/Virelabs/launcher";
            File backupDir = new File(shared);
            // The backup folder is created on first use; an existing folder is left as it is.
            if (!backupDir.isDirectory()) {
                backupDir.mkdirs();
            }
            File file = new File(backupDir, date + ".vbf");
            try {
                VireProfileManager.exportProfiles(src, file);
            } catch (IOException | GeneralSecurityException e) {
                // No backup was written, so the saved message is not shown.
                e.getMessage();
                // Returning here skips the toast, so the saved message appears only after
                // exportProfiles returns normally.
                return;
            }
            int messageId = R.string.save_backup_file;
            String filePath = file.getPath();
            try {
                AppHost activity = ActivityTracker.currentActivity;
                // If no activity is tracked, this line throws NullPointerException, which is
                // caught so the backup ends without a message.
                activity.runOnUiThread(new ToastShower(this.profileManager, activity, filePath, messageId, 1));
            } catch (NullPointerException nullp) {nullp.getMessage();}
        } catch (Throwable t) {
            // Every failure, checked or not, is rethrown unchanged, because onClick cannot declare
            // checked exceptions.
            throw rethrow(t);
        }
    }

    // Lets checked exceptions pass through a method that does not declare them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is and the compiler asks
        // for no throws clause; the RuntimeException return type only lets callers write throw
        // rethrow(t).
        throw (T) thrown;
    }
}
