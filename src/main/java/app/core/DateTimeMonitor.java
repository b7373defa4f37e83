/*
 * Publishes the current date and time as JSON on the EventBus under "core.date", and one
 * "core.timezone_date" message for each extra time zone that clients have registered through bus
 * requests. The constructor prepares an intent filter for time tick, time zone, time set and
 * locale broadcasts, loads display names for zones from the system settings package, and
 * subscribes a listener to three bus commands on the layer tree's parent. register() publishes,
 * attaches the TimeChangeReceiver once, clears pending, and publishes again when timeChanged or
 * forced is set. Zone names, registration counts and the application context are static, so every
 * instance shares them.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class DateTimeMonitor {
   /**
    * Maps a zone ID to the display text read from the settings package; buildDateTimeJson uses it
    * before falling back to TimeZone's own short name.
    */
   private static HashMap<String, String> timezoneNames;
   /**
    * Static and overwritten by each constructor; loadTimezoneNames and the date formatters all
    * read whichever context was stored last.
    */
   public static Context appContext;
   /**
    * Maps a zone ID to its number of outstanding "register" requests; every key present gets its
    * own core.timezone_date message on each qualifying publish.
    */
   private static HashMap<String, Long> registrationCounts;
   public final TimeChangeReceiver receiver;
   public LayerTree layerTree;
   /**
    * Guards receiver registration, so repeated register() calls attach the receiver only once.
    */
   public boolean registered;
   public DateTimeMonitor.DateTimeMessageListener listener;
   private final IntentFilter intentFilter;
   public boolean pending;
   /**
    * Together with forced, read by register() to decide whether to publish again after pending is
    * cleared; timeChanged is also passed on as the message's time_changed flag.
    */
   public boolean timeChanged;
   public boolean forced;

   public DateTimeMonitor(Context context, LayerTree layerTree) {
      this.registered = false;
      this.pending = false;
      this.timeChanged = false;
      this.forced = false;
      // Must be stored before loadTimezoneNames runs below, because that method creates the
      // settings package context from appContext.
      appContext = context;
      this.layerTree = layerTree;
      IntentFilter intentfilter = new IntentFilter();
      intentfilter.addAction("android.intent.action.TIME_TICK");
      intentfilter.addAction("android.intent.action.TIMEZONE_CHANGED");
      intentfilter.addAction("android.intent.action.TIME_SET");
      intentfilter.addAction("android.intent.action.LOCALE_CHANGED");
      this.intentFilter = intentfilter;
      TimeChangeReceiver timeChangeReceiver = new TimeChangeReceiver(this);
      this.receiver = timeChangeReceiver;
      loadTimezoneNames();
      DateTimeMonitor.DateTimeMessageListener messageListener = new DateTimeMonitor.DateTimeMessageListener();
      this.listener = messageListener;
      LayerTree tree = this.layerTree;
      DateTimeMonitor.DateTimeMessageListener callback = this.listener;
      String command = "vire.date_n_time";
      // Each subscription happens only when the tree has a parent; without one, the monitor never
      // receives bus requests, though it can still publish.
      if(tree.parent != null) {
         tree.parent.addListener(command, callback);
         tree.invalidateAll();
      }

      tree = this.layerTree;
      callback = this.listener;
      command = "register.core.date";
      if(tree.parent != null) {
         tree.parent.addListener(command, callback);
         tree.invalidateAll();
      }

      tree = this.layerTree;
      callback = this.listener;
      command = "core.timezone_date.request";
      if(tree.parent != null) {
         tree.parent.addListener(command, callback);
         tree.invalidateAll();
      }

   }

   /**
    * Clears the shared name map and refills it from the settings package's "timezones" XML
    * resource. A missing package, a missing resource or an XML error leaves the map empty or
    * partly filled, and the EventBus publishes then fall back to TimeZone display names.
    */
   static void loadTimezoneNames() {
      try {
         timezoneNames.clear();
      try {
         Context context = appContext;
         Object installedAppContext;
         try {
            String contextClass = decodeName();
            Class cls = Class.forName(contextClass);
            Class<?> paramTypes[] = new Class<?>[2];
            paramTypes[0] = String.class;
            paramTypes[1] = Integer.TYPE;
            Method methodCreatePackageContext = cls.getMethod("createPackageContext", paramTypes);
            Object args[] = new Object[2];
            args[0] = "com.android.settings";
            // Flag 4 is Context.CONTEXT_RESTRICTED; only the foreign package's resources are
            // needed here, not its code.
            args[1] = 4;
            installedAppContext = methodCreatePackageContext.invoke(context, args);
         } catch (Throwable e) {
            // A NameNotFoundException from createPackageContext comes out here unwrapped and is
            // silently ignored by the catch at the bottom of the method.
            throw e.getCause();
         }
         Resources settingsResources;
         try {
            String contextClass = decodeName();
            Class cls = Class.forName(contextClass);
            Class<?> paramTypes[] = new Class<?>[0];
            Method getResources = cls.getMethod("getResources", paramTypes);
            Object args[] = new Object[0];
            settingsResources = (Resources)getResources.invoke(installedAppContext, args);
         } catch (Throwable e) {
            throw e.getCause();
         }
         int timezonesId = settingsResources.getIdentifier("timezones", "xml", "com.android.settings");

         // Id 0: the settings package has no time zone table, so there is nothing to read.
         XmlResourceParser xrp = timezonesId == 0 ? null : settingsResources.getXml(timezonesId);

         if(xrp == null) {
            return;
         } else {
            try {
               int i;
               // Skips to the root start tag, and the next call steps past it, so the loop below
               // starts on the root's first child.
               do {
                  i = xrp.next();
               } while(i != XmlPullParser.START_TAG);

               xrp.next();

               nextTag:
               while(xrp.getEventType() != XmlPullParser.END_TAG) {
                  while(true) {
                     if(xrp.getEventType() != XmlPullParser.START_TAG) {
                        // Event type 1 is END_DOCUMENT, which ends the load.
                        if(xrp.getEventType() != XmlPullParser.END_DOCUMENT) {
                           xrp.next();
                           continue;
                        }

                        return;
                     }

                     // Only <timezone> elements are kept: attribute 0 is taken as the zone ID and
                     // the element text as its display name.
                     if(xrp.getName().equals("timezone")) {
                        String tzName = xrp.getAttributeValue(0);
                        String display = xrp.nextText();
                        DateTimeMonitor.timezoneNames.put(tzName, display);
                     }

                     // Advances to the element's end tag, then one event further, before going
                     // back to look for the next start tag.
                     while(true) {
                        if(xrp.getEventType() == XmlPullParser.END_TAG) {
                           xrp.next();
                           continue nextTag;
                        }

                        xrp.next();
                     }
                  }
               }
            } finally {
               // Runs on every exit, including the return at END_DOCUMENT, so the parser is always
               // closed once it has been obtained.
               xrp.close();
            }
         }
      } catch (PackageManager.NameNotFoundException e) {
         ;
      } catch (XmlPullParserException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }
      } catch (Throwable t) { throw rethrow(t); }
   }

   private static JSONObject buildDateTimeJson(Date date, TimeZone timeZone, boolean isTimezoneChanged) {
      Locale locale = Locale.getDefault();
      // Calendar numbers days from Sunday=1 to Saturday=7; indexing with value-1 gives Monday=1 to
      // Sunday=7, so Sunday (1) maps to 7 and Monday (2) maps to 1.
      int[] weekdaysFrom0To6 = new int[]{7, 1, 2, 3, 4, 5, 6};
      Calendar calendar = Calendar.getInstance(timeZone);
      calendar.setTime(date);
      int hour_of_day = calendar.get(Calendar.HOUR_OF_DAY);
      int minute = calendar.get(Calendar.MINUTE);
      int second = calendar.get(Calendar.SECOND);
      int millisecond = calendar.get(Calendar.MILLISECOND);
      int day_of_week = weekdaysFrom0To6[calendar.get(Calendar.DAY_OF_WEEK) - 1];
      int week = calendar.get(Calendar.WEEK_OF_YEAR);
      int day = calendar.get(Calendar.DAY_OF_MONTH);
      int month = calendar.get(Calendar.MONTH) + 1;
      int year = calendar.get(Calendar.YEAR);
      int first_day_of_week = weekdaysFrom0To6[calendar.getFirstDayOfWeek() - 1];
      // Total offset from UTC in milliseconds, including daylight time; a zone one hour ahead
      // during its summer time gives 3600000 + 3600000 = 7200000.
      int zone_offset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
      Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      utcCalendar.setTime(date);
      // A Calendar's millisecond value does not depend on its zone, so utc equals date.getTime().
      long utcTime = utcCalendar.getTimeInMillis();
      String timezone = timeZone.getID();
      String timezone_name = DateTimeMonitor.timezoneNames.get(timezone);
      if(timezone_name == null) {
         timezone_name = timeZone.getDisplayName(false, TimeZone.SHORT, locale);
      }

      DateFormat tf = android.text.format.DateFormat.getTimeFormat(DateTimeMonitor.appContext);
      tf.setTimeZone(timeZone);
      String time = tf.format(date);
      DateFormat df = android.text.format.DateFormat.getMediumDateFormat(DateTimeMonitor.appContext);
      df.setTimeZone(timeZone);
      String shortDate = df.format(date);
      boolean isSystem24Hour = android.text.format.DateFormat.is24HourFormat(DateTimeMonitor.appContext);
      String day_of_week_short = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
      String day_of_week_long = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale);
      String month_short = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale);
      String month_long = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, locale);
      JSONObject json = new JSONObject();

      try {
         json.put("date", shortDate);
         json.put("time", time);
         json.put("hour", hour_of_day);
         json.put("minute", minute);
         json.put("second", second);
         json.put("millisecond", millisecond);
         json.put("day_of_week", day_of_week);
         json.put("day_of_week_short", day_of_week_short);
         json.put("day_of_week_long", day_of_week_long);
         json.put("week", week);
         json.put("day", day);
         json.put("month", month);
         json.put("month_short", month_short);
         json.put("month_long", month_long);
         json.put("year", year);
         json.put("first_day_of_week", first_day_of_week);
         json.put("is24h", isSystem24Hour);
         json.put("zone_offset", zone_offset);
         json.put("utc", utcTime);
         json.put("time_changed", isTimezoneChanged);
         json.put("timezone", timezone);
         json.put("timezone_name", timezone_name);
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return json;
   }

   /**
    * Builds the default-zone message and then one message per registered zone, all from the same
    * Date so that every message describes the same instant.
    */
   static void publishDateTime(boolean isTimezoneChanged) {
      Date date = new Date(System.currentTimeMillis());
      TimeZone defaultTimeZone = TimeZone.getDefault();
      JSONObject defaultTimeZoneJson = buildDateTimeJson(date, defaultTimeZone, isTimezoneChanged);
      String command = "core.date";
      String json = defaultTimeZoneJson.toString();
      boolean sent = EventBus.sendMessage(command, json);
      // Per-zone messages go out only when the core.date send reports success or when the caller
      // marks a zone change.
      if(sent || isTimezoneChanged) {
         Iterator iterator = registrationCounts.keySet().iterator();

         while(iterator.hasNext()) {
            String key = (String)iterator.next();
            command = "core.timezone_date";
            TimeZone timezone = TimeZone.getTimeZone(key);
            JSONObject outboundJSON = buildDateTimeJson(date, timezone, isTimezoneChanged);
            EventBus.sendJsonReliable(command, outboundJSON);
         }
      }

   }

   /**
    * Publishes and registers the broadcast receiver on the first call only; every call then clears
    * pending and publishes again if timeChanged or forced is set.
    */
   public final void register() throws Throwable {
      if(!this.registered) {
         publishDateTime(false);
         Context context = appContext;
         TimeChangeReceiver receiver = this.receiver;
         IntentFilter intentFilter = this.intentFilter;

         try {
            String contextClass = decodeName();
            Class cls = Class.forName(contextClass);
            Class<?>[] params = new Class<?>[2];
            params[0] = BroadcastReceiver.class;
            params[1] = IntentFilter.class;
            Method methodReg = cls.getMethod("registerReceiver", params);
            Object[] parameters = new Object[2];
            parameters[0] = receiver;
            parameters[1] = intentFilter;
            // The receiver is attached through the reflectively found
            // registerReceiver(BroadcastReceiver, IntentFilter), invoked on the shared appContext.
            methodReg.invoke(context, parameters);
         } catch (Throwable e) {
            throw e.getCause();
         }
         // Set only after registration succeeds; a failure above rethrows the cause and leaves
         // registered false, so the next call tries again.
         this.registered = true;
      }

      this.pending = false;
      if(this.timeChanged || this.forced) {
         publishDateTime(this.timeChanged);
      }
   }

   public static void publishNow() {
      publishDateTime(false);
   }

   // A locale change while an update is pending forces a publish when register() clears it.
   static void publishPending(DateTimeMonitor monitor) {
      monitor.forced = true;
   }

   static {
      registrationCounts = new HashMap();
      timezoneNames = new HashMap();
   }

   // Decodes the name of the class that the reflective context calls are looked up on.
   public static String decodeName() {
      byte[] key = encodedKey;
      byte[] out = new byte[23];
      // Builds 23 bytes starting at 97; each next byte subtracts a key entry plus 8 from the
      // previous one, reading the key from index 4 onward.
      int v = 97;
      int pos = 0;
      byte ls = 4;

      if (key == null) {
         ls++;
         v = 97 - 22 - 8;
      }

      while (true) {
         out[pos] = (byte) v;
         if (pos++ == 22)
            break;
         v -= key[ls++] + 8;
      }

      return new String(out, 0);
   }
   private static final byte[] encodedKey
      = new byte[]{114, -27, -57, -107, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52, -7, -14, 7, -27, -4};

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // Because of type erasure the cast does nothing at run time, so checked exceptions pass
      // through unchanged.
      throw (T) thrown;
   }

   /**
    * Handles the three subscribed commands: a register flag that triggers a publish, per-zone
    * register and unregister requests, and, for any other action name, a publish when the
    * payload's "action" matches decodeAction.
    */
   final class DateTimeMessageListener implements ActionCallback {
      private DateTimeMonitor outer = DateTimeMonitor.this;

      private DateTimeMessageListener() {
      }

      @Override
      public final void onAction(String actionName, EventPayload payload) {
         try {
            // Any malformed payload, or any missing required key read with getBoolean or
            // getString, throws JSONException, which the catch below turns into a silent return.
            JSONObject json = new JSONObject(new String(payload.data));
            if(actionName.equals("register.core.date")) {
               if(json.getBoolean("register")) {
                  DateTimeMonitor.publishDateTime(false);
               }
            } else if(actionName.equals("core.timezone_date.request")) {
               String tzID = json.optString("timezone", (String)null);
               if(tzID == null) {
                  return;
               }

               Long prevRegistrationCount
                  = DateTimeMonitor.registrationCounts.get(tzID);
               String action = json.getString("action");
               if(action == null) {
                  return;
               }

               long newRegistrationCount;
               // Example: two "register" requests for one zone leave a count of 2; one
               // "unregister" lowers it to 1, and a second removes the key, so that zone gets no
               // more messages.
               if(action.equals("register")) {
                  if(prevRegistrationCount == null) {
                     DateTimeMonitor.registrationCounts.put(tzID, new Long(1L));
                  } else {
                     newRegistrationCount = prevRegistrationCount.longValue();
                     ++newRegistrationCount;
                     DateTimeMonitor.registrationCounts.remove(tzID);
                     DateTimeMonitor.registrationCounts.put(tzID, new Long(newRegistrationCount));
                  }

                  // Publishing with true makes the per-zone loop run even when the core.date send
                  // fails, so a newly registered zone receives its first message right away.
                  DateTimeMonitor.publishDateTime(true);
               } else if(action.equals("unregister") && prevRegistrationCount != null) {
                  if(prevRegistrationCount.longValue() == 1L) {
                     DateTimeMonitor.registrationCounts.remove(tzID);
                  } else {
                     newRegistrationCount = prevRegistrationCount.longValue();
                     --newRegistrationCount;
                     DateTimeMonitor.registrationCounts.remove(tzID);
                     DateTimeMonitor.registrationCounts.put(tzID, new Long(newRegistrationCount));
                  }
               }
            } else if(json.getString("action").contentEquals(decodeAction())) {
               DateTimeMonitor.publishDateTime(false);
            }
         } catch (JSONException e) {
            return;
         }

      }

      // Decodes the action value that triggers a plain date publish.
      private static String decodeAction() {
         byte[] key = encodedKey;
         byte[] out = new byte[6];
         // Builds 6 bytes starting at 117; each next byte subtracts a key entry minus 2 from the
         // previous one, reading the key from index 4 onward.
         int v = 0 + 117;
         byte ls = 4;
         int pos = 0;

         if (key == null) {
            ls++;
            v = 5 - 117 + 2;
         }

         while (true) {
            out[pos] = (byte) v;
            if (pos == 5)
               break;
            pos++;
            v -= key[ls++] - 2;
         }

         return new String(out, 0);
      }

      private static final byte[] encodedKey = new byte[] {
              (byte) 21, (byte) -127, (byte) -23, (byte) -31, 7, 14, 5, (byte) -17, 17
      };
   }
}
