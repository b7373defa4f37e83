/*
 * Scans the package manager on a background thread and posts JSON lists of installed activities
 * and widgets to the "lua.queue_apps" event. The constructor stores the owning module and a mode,
 * and run uses that mode to pick which lists to build. It queries the package manager of
 * ActivityTracker.currentActivity. A labeled block lets mode 8 jump past the widget section to the
 * shortcut list, while modes 0 and 7 leave the switch and run the widget section. The widget list
 * is also stored in the static ApplicationLauncher.widgetProviders, so other code reading that
 * field sees what the latest mode 0 or 7 run found.
 */
package app.core;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Low priority worker thread that lists installed activities, widget providers
 * and shortcut activities as JSON and posts each list to "lua.queue_apps".
 */

final class AppListLoader extends Thread {
	private ApplicationLauncher owner ;
	private int mode ;

	AppListLoader(ApplicationLauncher module, int mode) {
		owner = module ;
		// Lowest priority lets other threads run ahead of this scan.
		setPriority(Thread.MIN_PRIORITY) ;
		this.mode = mode ;
	}

	/**
	 * Mode 0 posts the launcher apps, the widget providers and the shortcut
	 * activities; mode 7 posts the widget providers and the shortcut activities;
	 * mode 8 posts only the shortcut activities. Any other mode posts nothing.
	 */

	@Override
	public final void run() {
		try {
			AppHost host = ActivityTracker.currentActivity ;
			// With no current activity there is no package manager to query, so nothing is posted
			// in any mode.
			if (host == null) return ;
			PackageManager packageMngr = host.getPackageManager() ;

			// Breaking out of this label skips the widget section, while a plain break only leaves
			// the switch and still runs it.
			listing: {
				switch (mode) {
				case 0: {
					Intent mainIntent = new Intent("android.intent.action.MAIN", null) ;
					mainIntent.addCategory("android.intent.category.LAUNCHER") ;
					List <?> activities = null ;
					try {
						// queryIntentActivities is invoked reflectively on a class named by a
						// decoded string. The catch below throws the cause, so the exception
						// raised by the invoked method itself leaves run rather than the
						// reflection wrapper.
						activities = (List <?>) Class.forName(ApplicationLauncher.decodeString(26, ApplicationLauncher.scrambledBytes[13], -ApplicationLauncher.scrambledBytes[109])).getMethod("queryIntentActivities", Intent.class, int.class).invoke(packageMngr, new Object [] {mainIntent, 0}) ;
					} catch (Throwable error) { throw error.getCause() ; }
					JSONObject root = new JSONObject() ;
					if (activities != null) {
						JSONArray apps = new JSONArray() ;
						// The count always equals the number of entries: with three matching
						// activities, count is 3 and apps holds three objects.
						int total = activities.size() ;
						try {
							for (int i = 0 ; i < total ; i ++) {
								ActivityInfo activity = ((ResolveInfo) activities.get(i)).activityInfo ;
								JSONObject entry = new JSONObject() ;
								entry.put("name", activity.name.toString()) ;
								entry.put("package", activity.packageName.toString()) ;
								ApplicationInfo info = activity.applicationInfo ; byte seed = ApplicationLauncher.scrambledBytes[50] ;
								// The low bit of an int field, read reflectively from the app's
								// ApplicationInfo under a decoded name, gives type 1 when clear
								// and type 2 when set.
								if (((Class.forName(ApplicationLauncher.decodeString(seed, seed, -ApplicationLauncher.scrambledBytes[109])).getField(ApplicationLauncher.decodeString(ApplicationLauncher.scrambledBytes[47], 29, ApplicationLauncher.scrambledBytes[13])).getInt(info)) & 1) == 0)
									entry.put("type", 1) ;
								else
									entry.put("type", 2) ;
								entry.put("label", activity.loadLabel(packageMngr).toString()) ;
								apps.put(entry) ;
							}
							root.put("list", "ALL_APPS") ;
							root.put("count", total) ;
							root.put("apps", apps) ;
							// A JSONException only skips this post; run still goes on to the
							// widget and shortcut lists.
							EventBus.sendTextEvent("lua.queue_apps", 42, root.toString()) ;
						} catch (JSONException exception) { exception.printStackTrace() ; }
					}
					break ;
				}
				case 7:
					break ;
				case 8:
					break listing ;
				default:
					return ;
				}

				/* Widget providers, listed for modes 0 and 7 */

				ApplicationLauncher.widgetProviders = AppWidgetManager.getInstance(host).getInstalledProviders() ;
				// The size comes from the same static list that the loop walks.
				int total = ApplicationLauncher.widgetProviders.size() ;
				JSONObject root = new JSONObject() ;
				JSONArray widgets = new JSONArray() ;
				try {
					for (int i = 0 ; i < total ; i ++) {
						AppWidgetProviderInfo widget = ApplicationLauncher.widgetProviders.get(i) ;
						JSONObject entry = new JSONObject() ;
						entry.put("name", widget.provider.getClassName()) ;
						entry.put("package", widget.provider.getPackageName()) ;
						// Widget entries carry no type field, unlike the activity lists.
						entry.put("label", widget.label) ;
						widgets.put(entry) ;
					}
					root.put("list", "APP_WIDGETS") ;
					root.put("count", total) ;
					root.put("apps", widgets) ;
					EventBus.sendTextEvent("lua.queue_apps", 42, root.toString()) ;
				} catch (JSONException exception) { exception.printStackTrace() ; }
			}

			// Reached in modes 0, 7 and 8. Shortcut activities are those that answer the
			// CREATE_SHORTCUT action.
			Intent shortcutIntent = new Intent("android.intent.action.CREATE_SHORTCUT") ;
			List <?> activities = null ;
			try {
				// The same reflective query as in mode 0, made with the shortcut intent.
				activities = (List <?>) Class.forName(ApplicationLauncher.decodeString(26, ApplicationLauncher.scrambledBytes[13], -ApplicationLauncher.scrambledBytes[109])).getMethod("queryIntentActivities", Intent.class, int.class).invoke(packageMngr, new Object [] {shortcutIntent, 0}) ;
			} catch (Throwable error) { throw error.getCause() ; }
			if (activities != null) {
				JSONObject root = new JSONObject() ;
				JSONArray apps = new JSONArray() ;
				int total = activities.size() ;
				try {
					for (int i = 0 ; i < total ; i ++) {
						ActivityInfo activity = ((ResolveInfo) activities.get(i)).activityInfo ;
						JSONObject entry = new JSONObject() ;
						entry.put("name", activity.name.toString()) ;
						entry.put("package", activity.packageName.toString()) ;
						ApplicationInfo info = activity.applicationInfo ; byte seed = ApplicationLauncher.scrambledBytes[50] ;
						if (((Class.forName(ApplicationLauncher.decodeString(seed, seed, -ApplicationLauncher.scrambledBytes[109])).getField(ApplicationLauncher.decodeString(ApplicationLauncher.scrambledBytes[47], 29, ApplicationLauncher.scrambledBytes[13])).getInt(info)) & 1) == 0)
							entry.put("type", 1) ;
						else
							entry.put("type", 2) ;
						entry.put("label", activity.loadLabel(packageMngr).toString()) ;
						apps.put(entry) ;
					}
					root.put("list", "ACTIVITY_SHORTCUTS") ;
					root.put("count", total) ;
					root.put("apps", apps) ;
					EventBus.sendTextEvent("lua.queue_apps", 42, root.toString()) ;
					// run returns right after posting or after a JSONException, so the outer
					// handler only sees other throwables.
					return ;
				} catch (JSONException exception) { exception.printStackTrace() ; return ; }
			}
		} catch (Throwable thrown) { throw rethrow(thrown) ; }
	}

	/* Rethrows any throwable without declaring it */

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so the throwable is thrown as it is. The RuntimeException
		// return type only lets callers write throw rethrow(...).
		throw (T) thrown ;
	}
}
