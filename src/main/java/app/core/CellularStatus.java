/*
 * Engine module that tracks cellular state and reports it as JSON. start obtains the telephony
 * service and content resolver through reflective calls on the context, reads airplane mode,
 * subscribes a SignalStateWatcher to phone-state events and registers a StateReceiver for
 * airplane-mode broadcasts; stop undoes both subscriptions. Static fields hold the last known
 * service state, the airplane flag and indexes into the name tables, and toJson reads them
 * together with a signal reading taken fresh on each call. publishStatus sends that JSON on
 * "core.status.cellular" as event type 6.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CellularStatus
implements EngineModule
{
  private static final byte[] classNameBytes = (new byte[] {
	19,119,-53,3,21,-2,22,
	5,2,3,-46,61,20,
	7,14,-7,17,14,-62,
	29,52,7,14,-7,27,4 });

  // Decodes the obfuscated class name used for the reflective calls.
  private static String buildClassName() {
    byte[] data = classNameBytes;
    int i = 0;
    int c = 97;
    int j = 4;
    byte[] out = new byte[23];
    if(data == null) {
      c = 97 + 4 - 8;
      j++;
    }
    while(true) {
      // The first character is 97; each later one is the previous one plus the byte at j minus 8,
      // with j starting at 4, until 23 characters are built.
      out[i++] = (byte)c;
      if(i == 23)
        return new String(out, 0);
      c = c + data[j] - 8;
      j++;
    }
  }

  /**
   * Signal reading where level 0 and ASU 99 stand when no registered cell was handled; equality
   * compares both fields.
   */
  final class SignalInfo {
    public int level = 0;
    public int asuLevel = 99;

    public SignalInfo() {}

    @Override
    public final boolean equals(Object other) {
      if(this == other)
        return true;
      if(!(other instanceof SignalInfo))
        return false;
      SignalInfo info = (SignalInfo)other;
      return this.level == info.level && this.asuLevel == info.asuLevel;
    }
  }

  /**
   * Index 0 maps to "", "none" and "disconnected" in the three tables until a watcher writes a new
   * index.
   */
  static int networkTypeIndex = 0;
  static int dataActivityIndex = 0;
  static int dataStateIndex = 0;
  static SignalInfo signal = null;
  static ServiceState serviceState = null;
  static boolean airplaneMode = false;
  /**
   * Indexed by ServiceState.getState(): 0 in service, 1 out of service, 2 emergency only, 3 power
   * off.
   */
  private static final String[] serviceStates = new String[] { "in_service", "out_of_service", "emergency_only", "power_off" };
  /**
   * Indexed by the telephony network type code; networkGenerations is a parallel table, so index
   * 13 gives "LTE" and "4G".
   */
  static final String[] networkTypes = new String[] { "", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO revision 0", "EVDO revision A", "1xRTT", "HSDPA", "HSUPA", "HSPA", "iDen", "EVDO revision B", "LTE", "eHRPD", "HSPA+" };
  private static final String[] networkGenerations = new String[] { "", "2G", "2G", "3G", "2G", "3G", "3G", "2G", "3G", "3G", "3G", "2G", "3G", "4G", "3G", "3G" };
  static final String[] dataActivities = new String[] { "none", "in", "out", "inout", "dormant" };
  static final String[] dataStates = new String[] { "disconnected", "connecting", "connected", "suspended" };
  private Context androidContext;
  TelephonyManager telephonyManager = null;
  private SignalStateWatcher phoneStateListener = null;
  private StateReceiver airplaneReceiver = null;

  static void publishStatus(CellularStatus status) {
    EventBus.sendTextEvent("core.status.cellular", 6, status.toJson().toString());
  }

  /**
   * Codes outside the table, such as 16 and above, fall back to 0, the empty name; without a
   * telephony manager the result is also 0.
   */
  static int currentNetworkType(CellularStatus status) {
    int type = 0;
    if(status.telephonyManager != null) {
      type = status.telephonyManager.getNetworkType();
      if((type < 0) || (type >= networkTypes.length))
        type = 0;
    }
    return type;
  }

  @Override
  public final void start(ActivityTracker engine) throws Throwable {
    this.androidContext = engine.context;

    Context ctx = androidContext;
    Object service;
    try {
      // Asks for the system service named "phone" and casts the result to TelephonyManager below.
      service = Class.forName(buildClassName()).getMethod("getSystemService", String.class).invoke(ctx, "phone");
    } catch (Throwable e) { throw e.getCause(); }
    this.telephonyManager = (TelephonyManager)service;

    Context ctx2 = androidContext;
    ContentResolver resolver;
    try {
      Object result = Class.forName(buildClassName()).getMethod("getContentResolver").invoke(ctx2);
      resolver = (ContentResolver)result;
    } catch (Throwable e) { throw e.getCause(); }
    // A nonzero "airplane_mode_on" setting means airplane mode is on; the value is read once here.
    airplaneMode = Settings.Global.getInt(resolver, "airplane_mode_on", 0) != 0;

    this.phoneStateListener = new SignalStateWatcher(this);
    // The second argument is the mask of phone-state events to deliver to the watcher.
    if(this.telephonyManager != null)
      this.telephonyManager.listen(this.phoneStateListener, 1345);

    // Receives the system broadcast sent when airplane mode is toggled.
    IntentFilter airplaneIntentFilter = new IntentFilter("android.intent.action.AIRPLANE_MODE");
    airplaneReceiver = new StateReceiver(this);
    Context ctx3 = androidContext;
    StateReceiver receiver = airplaneReceiver;
    try {
      Class.forName(buildClassName())
        .getMethod("registerReceiver", BroadcastReceiver.class, IntentFilter.class)
        .invoke(ctx3, receiver, airplaneIntentFilter);
    } catch (Throwable e) { throw e.getCause(); }
  }

  @Override
  public final void pause() {
  }

  @Override
  public final void resume() {
  }

  @Override
  public final void stop() throws Throwable {
    if((this.phoneStateListener != null) && (this.telephonyManager != null)) {
      // An event mask of 0 stops all updates to this listener.
      this.telephonyManager.listen(this.phoneStateListener, 0);
      this.phoneStateListener = null;
    }

    Context ctx = androidContext;
    StateReceiver receiver = airplaneReceiver;
    // Unregistered only when start made it, and once, so a repeated stop does not throw.
    if(receiver != null) {
      try {
        Class.forName(buildClassName())
          .getMethod("unregisterReceiver", BroadcastReceiver.class)
          .invoke(ctx, receiver);
      } catch (Throwable e) { throw e.getCause(); }
      this.airplaneReceiver = null;
    }
    // Cleared last, so the reflective unregister above still has its context; start must run again
    // before any further use.
    this.androidContext = null;
  }

  final SignalInfo collectSignal()
  {
    // Returned with its defaults when there is no manager, no cell list or no registered cell.
    SignalInfo info = new SignalInfo();
    if(this.telephonyManager != null) {
      List cellInfo = this.telephonyManager.getAllCellInfo();
      if(cellInfo != null) {
        Iterator it = cellInfo.iterator();
        // The loop does not stop at a match, so the last registered cell of a handled type sets
        // the values.
        while(it.hasNext()) {
          CellInfo cell = (CellInfo)it.next();
          if(cell.isRegistered()) {
            if(cell instanceof CellInfoGsm) {
              CellSignalStrengthGsm signal = ((CellInfoGsm)cell).getCellSignalStrength();
              info.level = signal.getLevel();
              info.asuLevel = signal.getAsuLevel();
              // GSM ASU is scaled and floored while 99 stays as unknown; ASU 10 gives
              // floor(31.29...) = 31.
              if(info.asuLevel != 99)
                info.asuLevel = (int)(Math.floor(info.asuLevel * 3.1290324f));
            }
            else if(cell instanceof CellInfoCdma) {
              CellSignalStrengthCdma signal = ((CellInfoCdma)cell).getCellSignalStrength();
              info.level = signal.getLevel();
              info.asuLevel = signal.getAsuLevel();
            }
            else if(cell instanceof CellInfoWcdma) {
              CellSignalStrengthWcdma signal = ((CellInfoWcdma)cell).getCellSignalStrength();
              info.level = signal.getLevel();
              info.asuLevel = signal.getAsuLevel();
            }
            else if(cell instanceof CellInfoLte) {
              CellSignalStrengthLte signal = ((CellInfoLte)cell).getCellSignalStrength();
              info.level = signal.getLevel();
              info.asuLevel = signal.getAsuLevel();
            }
          }
        }
      }
    }
    return info;
  }

  final JSONObject toJson()
  {
    CellularStatus.SignalInfo signal = collectSignal();
    JSONObject json = new JSONObject();
    try {
      // Defaults to 3, "power_off", when no service state is known; an out-of-range state also
      // maps to 3.
      int state = 3;
      boolean roaming = false;
      if(CellularStatus.serviceState != null) {
        state = CellularStatus.serviceState.getState();
        if((state < 0) || (state >= CellularStatus.serviceStates.length))
          state = 3;
        roaming = CellularStatus.serviceState.getRoaming();
      }
      json.put("state", CellularStatus.serviceStates[state]);
      json.put("airplane_mode", CellularStatus.airplaneMode);
      json.put("roaming", roaming);

      json.put("network_level", signal.level);
      json.put("network_level_asu", signal.asuLevel);
      // networkTypeIndex must stay within 0..15, dataActivityIndex within 0..4 and dataStateIndex
      // within 0..3, or the lookups throw.
      json.put("network_type", CellularStatus.networkTypes[CellularStatus.networkTypeIndex]);
      json.put("network_class", CellularStatus.networkGenerations[CellularStatus.networkTypeIndex]);

      json.put("data_activity", CellularStatus.dataActivities[CellularStatus.dataActivityIndex]);
      json.put("data_connection", CellularStatus.dataStates[CellularStatus.dataStateIndex]);
    } catch(JSONException e) {
      // The object keeps whatever was put before the failure.
      e.printStackTrace();
    }
    return json;
  }

  public String toJsonString() {
    return toJson().toString();
  }
}
