/*
 * Robolectric tests of the device-status events AppHost sends to the engine: Bluetooth, cellular,
 * Wi-Fi, date and time zone, location, contacts and media. Each test starts AppHost with the
 * Bluetooth adapter already on, then clears EngineOutput so that only messages caused by the test
 * are counted; the activity is destroyed afterwards. Changes are injected through system-service
 * shadows, broadcasts or direct calls, and the main looper is idled so receivers and listeners run
 * before the checks. A small Contacts provider serves fixed rows to the contacts loader.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.gartalin.engine.VireViewInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatusTest {
    private ActivityController<AppHost> controller;
    private Application app;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // The adapter is turned on before setup, so the state read at start is "on".
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setState(BluetoothAdapter.STATE_ON);
        controller = Robolectric.buildActivity(AppHost.class).setup();
        // Cleared after setup, dropping everything published during start-up.
        EngineOutput.clear();
    }

    @After
    public void stopApp() {
        controller.pause().stop().destroy();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper runs the registered receivers before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bluetoothPublishesEveryBroadcast() {
        broadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
        // This broadcast carries only the adapter state, yet the connection state from the first
        // broadcast stays in the message.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        List<String> sent = EngineOutput.find("sendEvent core.status.bluetooth 6 ");
        assertEquals(2, sent.size());
        // The adapter state read at start, then the broadcast one.
        assertEquals("sendEvent core.status.bluetooth 6 {\"state\":\"on\",\"connection_state\":\"connected\"}", sent.get(0));
        assertEquals("sendEvent core.status.bluetooth 6 {\"state\":\"turning_off\",\"connection_state\":\"connected\"}",
                sent.get(1));
    }

    @Test
    public void cellularPublishesChangedNetworkTypeServiceAndAirplaneMode() {
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // After the cell-info update, LTE is reported with network_class "4G".
        shadowOf(phone).setAllCellInfo(Collections.emptyList());
        assertTrue(EngineOutput.last("sendEvent core.status.cellular 6 ").contains("\"network_type\":\"LTE\",\"network_class\":\"4G\""));
        // The same network type again publishes nothing.
        shadowOf(phone).setAllCellInfo(Collections.emptyList());
        assertEquals(1, EngineOutput.find("sendEvent core.status.cellular").size());

        // An emergency-only, roaming service state; the idle below lets the listener publish it.
        ServiceState service = new ServiceState();
        service.setState(ServiceState.STATE_EMERGENCY_ONLY);
        service.setRoaming(true);
        shadowOf(phone).setServiceState(service);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EngineOutput.last("sendEvent core.status.cellular 6 ").startsWith(
                "sendEvent core.status.cellular 6 {\"state\":\"emergency_only\",\"airplane_mode\":false,\"roaming\":true,"));

        // The airplane-mode broadcast's state extra sets airplane_mode in the next cellular
        // message.
        broadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        assertTrue(EngineOutput.last("sendEvent core.status.cellular 6 ").contains("\"airplane_mode\":true"));
        shadowOf(phone).setNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        shadowOf(phone).setAllCellInfo(Collections.emptyList());
    }

    @Test
    public void wifiPublishesOnlyChangedState() {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // RSSI of -70 dBm, reported as a level only while Wi-Fi is enabled.
        shadowOf(info).setRssi(-70);
        shadowOf(wifi).setConnectionInfo(info);
        // State 1 is WIFI_STATE_DISABLED and 3 is WIFI_STATE_ENABLED; the repeated 3 must publish
        // nothing, leaving two messages.
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, 1));
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, 3));
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, 3));
        List<String> sent = EngineOutput.find("sendEvent core.status.wifi 6 ");
        assertEquals(2, sent.size());
        // Disabled reports level -1; enabled reports the RSSI mapped by calculateSignalLevel onto
        // 101 steps, 0 to 100.
        assertTrue(sent.get(0).contains("{\"state\":\"disabled\",") && sent.get(0).endsWith("\"level\":-1}"));
        assertTrue(sent.get(1).contains("{\"state\":\"enabled\",")
                && sent.get(1).endsWith("\"level\":" + WifiManager.calculateSignalLevel(-70, 101) + "}"));
    }

    @Test
    public void dateAnswersZoneRequestsAndClockBroadcasts() {
        String request = "{\"timezone\":\"Asia/Tokyo\",\"action\":\"%s\"}";
        EventBus.dispatchEvent("core.timezone_date.request", 42, String.format(request, "register").getBytes());
        String zone = EngineOutput.last("sendEvent core.timezone_date 42 ");
        // Tokyo is UTC+9, so zone_offset is 9 × 3,600,000 ms = 32400000; the JSON writes the
        // zone's slash as \/.
        assertTrue(zone, zone.contains("\"zone_offset\":32400000") && zone.contains("\"time_changed\":true")
                && zone.contains("\"timezone\":\"Asia\\/Tokyo\""));
        // Cleared so last() finds only what the clock tick caused.
        EngineOutput.clear();
        broadcast(new Intent(Intent.ACTION_TIME_TICK));
        // A tick sends core.date with time_changed false and also refreshes the registered Tokyo
        // zone.
        assertTrue(EngineOutput.last("sendEvent core.date 3 ").contains("\"time_changed\":false"));
        assertTrue(EngineOutput.last("sendEvent core.timezone_date 42 ").contains("Tokyo"));
        // Ends the registration made at the start of this test.
        EventBus.dispatchEvent("core.timezone_date.request", 42, String.format(request, "unregister").getBytes());
    }

    @Test
    public void startSurvivesSettingsWithoutZoneTable() {
        controller.pause().stop().destroy();
        PackageInfo settings = new PackageInfo();
        settings.packageName = "com.android.settings";
        // A settings package that carries nothing but its name, installed before the host starts
        // again.
        shadowOf(app.getPackageManager()).installPackage(settings);
        EngineOutput.clear();
        controller = Robolectric.buildActivity(AppHost.class).setup();
        // Start-up must still publish core.date despite that package.
        assertTrue(EngineOutput.last("sendEvent core.date 3 ").contains("\"time_changed\":false"));
    }

    @Test
    public void locationFixGoesToEngine() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // Coordinates are written with six decimal places.
        assertEquals("locationSensor 48.856600 2.352200", EngineOutput.last("locationSensor"));
    }

    /**
     * Every query gets the same three rows, whatever its arguments: one with a phone number, one
     * without, and one with an empty name and has_phone_number "2".
     */
    public static final class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[]{"_id", "display_name", "has_phone_number"});
            rows.addRow(new Object[]{1, "Ann Lee Smith", "1"});
            rows.addRow(new Object[]{2, "Bob", "0"});
            rows.addRow(new Object[]{3, "", "2"});
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsWithPhoneNumbersGoToEngine() throws Throwable {
        // Registered under the "com.android.contacts" authority, so queries to that authority
        // reach Contacts.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        // As initEngine builds the loader it hands to the engine.
        new ContactsLoader(VireViewInterface.getEngine().context).loadContacts(0);
        // Bob has no phone number and is left out, leaving 2; "Ann Lee Smith" is split at its
        // first space into "Ann\nLee Smith", and the empty name becomes "No name".
        assertEquals("setContactData 2 Ann\nLee Smith , No name, null, null", EngineOutput.last("setContactData"));
    }

    @Test
    public void mediaUpdatePublishesNowPlayingAndKeysAreBroadcast() throws Throwable {
        MediaNotificationService service = Robolectric.setupService(MediaNotificationService.class);
        RemoteController.MetadataEditor metadata = new RemoteController(app, service).editMetadata();
        metadata.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, "Blue");
        metadata.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        metadata.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 180000);
        // Metadata first, then play state; album unset gives "" and track number unset gives -1,
        // while PLAYSTATE_PLAYING is 3.
        service.onClientMetadataUpdate(metadata);
        service.onClientPlaybackStateUpdate(RemoteControlClient.PLAYSTATE_PLAYING);
        assertEquals("sendEvent core.status.media 6 {\"title\":\"Blue\",\"artist\":\"Ann\",\"album\":\"\","
                + "\"track_number\":-1,\"duration\":180000,\"play_state\":3}", EngineOutput.last("sendEvent core.status.media"));

        MediaNotificationService.sendMediaKey(app, KeyEvent.KEYCODE_MEDIA_NEXT);
        List<Integer> presses = new ArrayList<Integer>();
        // Collects the key action of each media-button broadcast; one key press must give
        // ACTION_DOWN then ACTION_UP.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (Intent.ACTION_MEDIA_BUTTON.equals(sent.getAction())) {
                KeyEvent key = sent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, key.getKeyCode());
                presses.add(key.getAction());
            }
        assertEquals(List.of(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), presses);
        // setupService doesn't tear the service down, so onDestroy is called by hand.
        service.onDestroy();
    }
}
