/*
 * Handles a bus request to uninstall an app: it reads "package_name" from the JSON payload, builds
 * the platform uninstall intent for that package, and starts it through a reflectively found
 * startActivity on the activity tracker's context. The system then shows its own uninstall
 * confirmation. A payload without valid JSON or without the key is ignored.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

final class UninstallPackageHandler implements ActionCallback {
   private ActivityTracker tracker;
   private WidgetHostManager host;

   UninstallPackageHandler(WidgetHostManager widgetHostManager, ActivityTracker activityTracker) {
      this.host = widgetHostManager;
      this.tracker = activityTracker;
   }

   @Override
   public final void onAction(String actionName, EventPayload payload) throws Throwable {
      String json = new String(payload.data);

      try {
         String pkg = (new JSONObject(json)).getString("package_name");
         Intent intent;
         // UNINSTALL_PACKAGE exists from API 14 on; older releases fall back to ACTION_DELETE,
         // which also opens the uninstall screen for a package URI.
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            intent = new Intent("android.intent.action.UNINSTALL_PACKAGE");
         } else {
            intent = new Intent("android.intent.action.DELETE");
         }

         // FLAG_ACTIVITY_NEW_TASK is needed when the tracker's context is not an activity; without
         // it, startActivity from such a context throws.
         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
         // For example, a package_name of com.example.app gives the URI package:com.example.app.
         Uri uri = Uri.parse("package:" + pkg);
         intent.setData(uri);
         Context context = this.tracker.context;

         Class cls;
         try {
            String className = decodeName();
            cls = Class.forName(className);
            String method = "startActivity";
            Class[] parameterTypes = new Class[]{Intent.class};
            Method startActivity = cls.getMethod(method, parameterTypes);
            Object[] args = new Object[]{intent};
            startActivity.invoke(context, args);
         } catch (Throwable e) {
            // Unwraps the reflection wrapper, so an ActivityNotFoundException or a security
            // failure from startActivity reaches the caller as itself.
            throw e.getCause();
         }
      } catch (JSONException e) {
         // JSON errors are swallowed here; the message is fetched but not used, so a bad payload
         // does nothing.
         e.getMessage();
      }
   }
   private static final byte[] encodedKey = new byte[]{
           (byte) 81, (byte) -48, (byte) 36, (byte) -22,
           (byte) 21, (byte) -2, 22, 5, 2, 3,
           (byte) -46, 61, 20, 7, 14, -7,
           17, 14, -62, 29, 52, 7,
           14, -7, 27, 4
   };

   // Decodes the name of the class that startActivity is looked up on.
   private static String decodeName() {
      byte[] key = encodedKey;
      byte[] out = new byte[23];
      // Builds 23 bytes starting at 97; each next byte adds a key entry minus 8 to the previous
      // one, reading the key from index 4 onward.
      int v = 0 + 97;
      byte ls = 4;
      int pos = 0;

      if (key == null) {
         ls++;
         v = 22 + 4 - 8;
      }

      while (true) {
         out[pos] = (byte) v;
         if (pos == 22)
            break;
         pos++;
         v += key[ls] - 8;
         ls++;
      }

      return new String(out, 0);
   }
}
