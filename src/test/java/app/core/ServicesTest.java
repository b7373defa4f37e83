/*
 * Exercises the services that let widgets and other processes use the engine, the event bus and
 * touch delivery, all checked through the engine lines EngineOutput captures. The widget service's
 * binder registers widgets and forwards surfaces, offsets and stored preferences. The tests follow
 * which side owns the engine as the widget service and the launcher start and stop in different
 * orders. The remote event service relays bytes to the engine and events back to listeners by id.
 * The last tests send synthetic touches to the launcher's overlay view and poll for lines written
 * from a worker thread.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;

import com.gartalin.engine.VireStaticRemoteEventSystem;
import com.gartalin.engine.VireViewInterface;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private ActivityController<AppHost> controller;

    @Before
    public void start() {
        // Cleared before the launcher starts, so each test sees only its own engine lines.
        EngineOutput.clear();
        controller = Robolectric.buildActivity(AppHost.class).setup();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    /**
     * A local callback stub whose isReady answer is fixed, so a test can make a client that
     * answers and one that counts as gone.
     */
    static final class Client extends WidgetCallback.Stub {
        final boolean ready;

        Client(boolean ready) {
            this.ready = ready;
        }

        @Override
        public boolean isReady() {
            return ready;
        }
    }

    @Test
    public void widgetServiceRunsWidgetsAndMergesStoredPreferences() throws Exception {
        ServiceController<VireViewInterface> service = Robolectric.buildService(VireViewInterface.class).create();
        VireViewInterface.WidgetBinder binder = (VireViewInterface.WidgetBinder) service.get().onBind(new Intent());
        // The first registration comes as a remote client's call would: a parcel with the callback's binder.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // Arguments go in the order the binder reads them for code FIRST_CALL_TRANSACTION:
        // interface token, widget description, then callback binder. The reply holds the exception
        // status first, then the new id, 42, just as the direct registerWidget below returns 43.
        data.writeInterfaceToken("app.core.WidgetServiceAidl");
        data.writeString("{\"package\":\"p\",\"class\":\"c\"}");
        data.writeStrongBinder(new Client(true));
        binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        reply.readException();
        assertEquals(42, reply.readInt());
        // The direct call gets the next id, so ids are handed out in order whichever way the call
        // arrives.
        assertEquals(43, binder.registerWidget("{\"package\":\"p\",\"class\":\"d\"}", new Client(true)));

        // Giving widget 42 a surface attaches its renderer, which the test reaches through the
        // engine's item table.
        binder.setWidgetSurface(42, new Surface(new SurfaceTexture(0)), 100, 200);
        assertTrue(((CanvasRenderer) VireViewInterface.getEngine().items.get(42).renderer).attached);
        assertTrue(binder.getWidgetInfo(42).contains("\"class\":\"c\""));
        binder.setWidgetVisible(42, true);
        // The offset reaches the engine as a core.scene event whose arguments are the widget id,
        // the two offsets and the flag, in that order.
        binder.sendOffset(42, 5, 6, true);
        assertEquals("sendEvent core.scene 42 { \"action\": \"_offset\", \"arguments\": [42,5,6,true]}",
                EngineOutput.last("sendEvent core.scene 42 { \"action\": \"_offset\""));
        binder.unregisterWidget(42);
        assertNull(binder.getWidgetInfo(42));

        // A client whose callback no longer answers is dropped on a death notice.
        int dead = binder.registerWidget("{\"package\":\"p\",\"class\":\"e\"}", new Client(false));
        binder.binderDied();
        assertNull(binder.getWidgetInfo(dead));

        // Stored preferences for package p and class d arrive as an event whose params field is
        // itself a JSON string. A widget of that class registered afterwards gets them merged with
        // its own keys, so its info holds both speed 3 and size 1.
        EventBus.dispatchEvent("vire.widget_preferences", 42,
                "{\"package\":\"p\",\"class\":\"d\",\"widget_id\":\"-2\",\"params\":\"{\\\"speed\\\":3}\"}".getBytes());
        int id = binder.registerWidget("{\"package\":\"p\",\"class\":\"d\",\"size\":1}", new Client(true));
        String info = binder.getWidgetInfo(id);
        assertTrue(info, info.contains("\"speed\":3") && info.contains("\"size\":1"));
        // The launcher still shows the engine, so the service's stop leaves it running.
        service.destroy();
        assertNull(EngineOutput.last("onDestroy"));
        // Level 30 of scale 100 reaches the engine as battery_level 0.3, showing the engine still
        // takes events after the widget service has stopped.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 30);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        controller.get().sendBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EngineOutput.last("sendEvent core.status.battery 6 ").contains("\"battery_level\":0.3"));
    }

    // The widget service alone starts the engine and its stop takes it down; the launcher opened
    // afterwards initialises a fresh one.
    @Test
    public void widgetServiceAloneStartsAndStopsTheEngine() throws Exception {
        // Closes the launcher first, so the engine exists only because the widget service starts
        // it.
        controller.pause().stop().destroy();
        ServiceController<VireViewInterface> service = Robolectric.buildService(VireViewInterface.class).create();
        VireViewInterface.WidgetBinder binder = (VireViewInterface.WidgetBinder) service.get().onBind(new Intent());
        binder.registerWidget("{\"package\":\"p\",\"class\":\"c\"}", new Client(true));
        // Cleared after registration, so the onDestroy and deinit lines found next can only come
        // from the service's stop.
        EngineOutput.clear();
        service.destroy();
        assertNotNull(EngineOutput.last("onDestroy"));
        assertNotNull(EngineOutput.last("deinit"));
        assertNull(VireViewInterface.getEngine());
        // The new launcher must print passMethods and an init line of its own, showing it set up a
        // fresh engine. Assigning it to controller also gives the teardown a live activity to
        // close.
        controller = Robolectric.buildActivity(AppHost.class).setup();
        assertNotNull(EngineOutput.last("passMethods"));
        assertNotNull(EngineOutput.last("init "));
    }

    // The launcher opened and closed while the widget service runs leaves the engine to the service.
    @Test
    public void launcherClosedWhileWidgetServiceRunsLeavesEngineToTheService() throws Exception {
        controller.pause().stop().destroy();
        ServiceController<VireViewInterface> service = Robolectric.buildService(VireViewInterface.class).create();
        VireViewInterface.WidgetBinder binder = (VireViewInterface.WidgetBinder) service.get().onBind(new Intent());
        int id = binder.registerWidget("{\"package\":\"p\",\"class\":\"c\"}", new Client(true));
        // The launcher opens while the widget service still holds the engine.
        controller = Robolectric.buildActivity(AppHost.class).setup();
        EngineOutput.clear();
        controller.pause().stop().destroy();
        // After the launcher closes, the service still reaches the engine and no onDestroy has
        // been printed. Only the service's own stop prints it.
        binder.sendOffset(id, 1, 2, false);
        assertNotNull(EngineOutput.last("sendEvent core.scene " + id + " { \"action\": \"_offset\""));
        assertNull(EngineOutput.last("onDestroy"));
        service.destroy();
        assertNotNull(EngineOutput.last("onDestroy"));
        // Gives the teardown a live launcher to close.
        controller = Robolectric.buildActivity(AppHost.class).setup();
    }

    @Test
    public void remoteClientSendsBytesAndReceivesEventsOfItsId() throws Exception {
        ServiceController<VireStaticRemoteEventSystem> service = Robolectric.buildService(VireStaticRemoteEventSystem.class).create();
        RemoteEngine binder = (RemoteEngine) service.get().onBind(new Intent());
        final List<String> received = new ArrayList<String>();
        RemoteEventListener listener = new RemoteEventListener.Stub() {
            @Override
            public void onEvent(String id, int type, byte[] data) {
                received.add(id + " " + type + " " + new String(data));
            }
        };
        binder.onRegister("remote.test", listener);
        // The stand-in hands an event of a registered id back to Java, so the listener receives it.
        binder.onBytes("remote.test", 42, "{\"a\":1}".getBytes());
        assertEquals("sendEvent remote.test 42 {\"a\":1}", EngineOutput.last("sendEvent remote.test"));
        // Each entry reads id, type and payload text, so this shows the listener got the event
        // exactly once and unchanged.
        assertEquals("[remote.test 42 {\"a\":1}]", received.toString());
        binder.onUnregister("remote.test", listener);
        // After unregistering, a dispatch of the same id no longer reaches the listener, so the
        // count stays at one.
        EventBus.dispatchEvent("remote.test", 42, "{}".getBytes());
        assertEquals(1, received.size());
        service.destroy();
    }

    @Test
    public void listenerRegisteredBeforeEngineStartsIsLinkedWhenItStarts() throws Exception {
        // The launcher is closed, so there is no engine while the listener registers.
        controller.pause().stop().destroy();
        ServiceController<VireStaticRemoteEventSystem> service = Robolectric.buildService(VireStaticRemoteEventSystem.class).create();
        RemoteEngine binder = (RemoteEngine) service.get().onBind(new Intent());
        final List<String> received = new ArrayList<String>();
        binder.onRegister("remote.early", new RemoteEventListener.Stub() {
            @Override
            public void onEvent(String id, int type, byte[] data) {
                received.add(id + " " + type + " " + new String(data));
            }
        });
        // Without an engine the bytes are dropped and the listener waits.
        binder.onBytes("remote.early", 42, "{}".getBytes());
        assertNull(EngineOutput.last("sendEvent remote.early"));
        // Starting the launcher creates the engine. A later event of that id reaches the listener
        // registered earlier, so the link is made when the engine starts.
        controller = Robolectric.buildActivity(AppHost.class).setup();
        EventBus.dispatchEvent("remote.early", 42, "{\"b\":2}".getBytes());
        assertEquals("[remote.early 42 {\"b\":2}]", received.toString());
        service.destroy();
    }

    // A one-shot listener leaves during dispatch; the others still get that event and the next.
    @Test
    public void listenerLeavingDuringDispatchLeavesTheOthersTheEvent() {
        final List<String> received = new ArrayList<String>();
        EventBus.addListener("test.once", new ActionCallback() {
            @Override
            public void onAction(String id, EventPayload payload) {
                received.add("once");
                // Removing itself in the middle of dispatch does not stop the second listener from
                // getting the same event.
                EventBus.removeListener(id, this);
            }
        });
        EventBus.addListener("test.once", new ActionCallback() {
            @Override
            public void onAction(String id, EventPayload payload) {
                received.add("always");
            }
        });
        EventBus.dispatchEvent("test.once", 42, new byte[0]);
        EventBus.dispatchEvent("test.once", 42, new byte[0]);
        // The order shows that listeners run in registration order, that both got the first event,
        // and that only the second listener got the second event.
        assertEquals("[once, always, always]", received.toString());
    }

    /**
     * Builds one MotionEvent from x,y pairs, giving pointer i the id i. The trailing obtain
     * arguments are metaState, buttonState, x and y precision, deviceId, edgeFlags, source and
     * flags. The event is recycled once the overlay view has taken it.
     */
    private void touch(long down, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        controller.get().overlayView.dispatchTouchEvent(event);
        event.recycle();
    }

    // Two fingers go down at the first positions, move through the others and lift at the last.
    private void gesture(float[]... path) {
        long down = SystemClock.uptimeMillis();
        float[] from = path[0], to = path[path.length - 1];
        touch(down, MotionEvent.ACTION_DOWN, from[0], from[1]);
        // The pointer index shifted into the action marks pointer 1 as the one going down. The
        // same is done when pointer 1 lifts, before the last pointer leaves.
        touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from);
        for (int i = 1; i < path.length; i++)
            touch(down, MotionEvent.ACTION_MOVE, path[i]);
        touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), to);
        touch(down, MotionEvent.ACTION_UP, to[0], to[1]);
    }

    @Test
    public void pinchAndTwoFingerSwipeOnEngineViewReachEngine() throws Exception {
        // The fingers' span grows from 283 to 424 to 566 px: the pinch ends at scale 566 / 424.
        gesture(new float[] {100, 100, 300, 300}, new float[] {50, 50, 350, 350}, new float[] {0, 0, 400, 400});
        assertTrue(EngineOutput.last("sendEvent core.gesture 42 {\"action\":\"scale_start\"") != null);
        String stop = EngineOutput.last("sendEvent core.gesture 42 {\"action\":\"scale_stop\"");
        // 566 / 424 is about 1.33, while the ratio of the first span to the last, about 2.0, would
        // not match.
        assertTrue(stop, stop.contains("\"scale\":1.33"));
        // Both fingers move from y 500 to y 900 with x unchanged, a 400 px move down the screen,
        // reported as a multitouch swipe with direction down.
        gesture(new float[] {100, 500, 300, 500}, new float[] {100, 900, 300, 900});
        assertEquals("sendEvent core.gesture 42 {\"action\":\"multitouch_swipe\",\"direction\":\"down\"}",
                EngineOutput.last("sendEvent core.gesture 42 {\"action\":\"multitouch_swipe\""));
        // Touches reach the engine on GestureDispatcher's worker.
        for (int i = 0; i < 200 && EngineOutput.last("eventTouchInput window 0 action 0 pointer 0 at 100.0,500.0") == null; i++)
            Thread.sleep(10);
        // The poll above waits up to 200 times 10 ms, about two seconds, for the worker thread.
        // Only then is the exact line for the swipe's first ACTION_DOWN compared.
        assertEquals("eventTouchInput window 0 action 0 pointer 0 at 100.0,500.0 of 1",
                EngineOutput.last("eventTouchInput window 0 action 0 pointer 0 at 100.0,500.0"));
    }

    // The second move waits behind the first one sent; the lift still lets it reach the engine.
    @Test
    public void lastMoveBeforeLiftReachesEngine() throws Exception {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, 10, 10);
        touch(down, MotionEvent.ACTION_MOVE, 20, 20);
        touch(down, MotionEvent.ACTION_MOVE, 30, 30);
        touch(down, MotionEvent.ACTION_UP, 40, 40);
        // Action numbers in these lines are MotionEvent's: 0 is down, 1 is up and 2 is move. The
        // test waits for the lift at 40,40 before checking the move to 30,30.
        for (int i = 0; i < 200 && EngineOutput.last("eventTouchInput window 0 action 1 pointer 0 at 40.0,40.0") == null; i++)
            Thread.sleep(10);
        assertNotNull(EngineOutput.last("eventTouchInput window 0 action 2 pointer 0 at 30.0,30.0"));
    }
}
