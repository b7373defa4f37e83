/*
 * Bound Android service that relays events between remote listeners and the engine's layer tree.
 * Remote callers use the BinderStub to send bytes into the EventBus or to register and unregister
 * a RemoteEventListener by device id; a listener that arrives before setEngine supplies a tree is
 * parked in pendingBinders and linked once the tree is set. Linked listeners live in
 * bindersByName, and the service, as an ActionCallback, forwards each onAction for a device id to
 * that listener. The static lock serializes engine changes with listener linking and removal, and
 * binder death or unbinding sweeps out listeners whose binder is gone.
 */
package app.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class EngineService extends Service implements IBinder.DeathRecipient, ActionCallback {
    private static final Object lock = new Object();
    /**
     * Set by the constructor; used as the death recipient and as the callback attached for each
     * device id.
     */
    private static EngineService instance = null;
    /**
     * Linked listeners keyed by device id; registering an id again replaces the earlier listener.
     */
    private static ConcurrentHashMap<String, RemoteEventListener> bindersByName = new ConcurrentHashMap();
    /**
     * Listeners registered while engine was null, waiting for setEngine.
     */
    private static ConcurrentHashMap<String, RemoteEventListener> pendingBinders = new ConcurrentHashMap();
    private static BinderStub stub = new BinderStub();
    /**
     * Null until setEngine supplies a tree; while null, registrations are parked instead of linked
     * and bytes are dropped.
     */
    private static volatile LayerTree engine = null;

    static final class BinderStub extends RemoteEngine.BinderBase {
        /**
         * Set on each bind; each stub method does nothing once the referenced service is gone.
         */
        WeakReference<EngineService> serviceRef;

        BinderStub() {
        }

        @Override
        public final void onBytes(String layerId, int sessionId, byte[] data) {
            if (this.serviceRef.get() != null) {
                EngineService.broadcastBytes(layerId, sessionId, data);
            }
        }

        @Override
        public final void onRegister(String layerId, RemoteEventListener listener) {
            if (this.serviceRef.get() != null) {
                EngineService.registerBinder(layerId, listener);
            }
        }

        @Override
        public final void onUnregister(String layerId, RemoteEventListener listener) {
            if (this.serviceRef.get() != null) {
                EngineService.unregisterBinder(layerId, listener);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The stub is static and shared, so each bind points it at the current service instance.
        stub.serviceRef = new WeakReference(this);
        return stub;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called for later clients.
        removeDeadBinders();
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The system recreates the service after killing it, with a null
        // intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Detaches the service from the EventBus and the tree's parent for every linked device id,
        // then forgets them; pending listeners are left untouched.
        synchronized (lock) {
            if (engine != null) {
                for (String deviceId : bindersByName.keySet()) {
                    LayerTree e = engine;
                    EngineService svc = instance;
                    EventBus.removeListener(deviceId, svc);
                    if (e.parent != null) {
                        e.parent.removeListener(deviceId, svc);
                    }
                }
            }
            bindersByName.clear();
        }
    }

    /**
     * Called on unbind and on binder death; drops each listener whose binder is no longer alive,
     * detaching it first while an engine exists.
     */
    private static void removeDeadBinders() {
        synchronized (lock) {
            Iterator<String> it = bindersByName.keySet().iterator();
            while (it.hasNext()) {
                String deviceId = it.next();
                IBinder binder = bindersByName.get(deviceId).asBinder();
                if (binder != null && !binder.isBinderAlive()) {
                    if (engine != null) {
                        LayerTree e = engine;
                        EngineService svc = instance;
                        EventBus.removeListener(deviceId, svc);
                        if (e.parent != null) {
                            e.parent.removeListener(deviceId, svc);
                        }
                    }
                    // Removing through the iterator keeps the traversal valid while the map
                    // shrinks.
                    it.remove();
                }
            }
        }
    }

    public static void broadcastBytes(String layerId, int sessionId, byte[] data) {
        synchronized (lock) {
            if (engine != null) {
                EventBus.sendEvent(layerId, sessionId, data, false);
            }
        }
    }

    public static void registerBinder(String deviceId, RemoteEventListener listener) {
        synchronized (lock) {
            if (engine != null) {
                try {
                    // Linking first means a listener whose process already died throws
                    // RemoteException and is never stored.
                    listener.asBinder().linkToDeath(instance, 0);
                    LayerTree e = engine;
                    EngineService svc = instance;
                    if (e.parent != null) {
                        e.parent.addListener(deviceId, svc);
                        // The listener is attached and the tree invalidated only when the tree has
                        // a parent; the map entry is stored either way.
                        e.invalidateAll();
                    }
                    bindersByName.put(deviceId, listener);
                } catch (RemoteException e2) {
                    return;
                }
            } else {
                // With no engine the listener is only parked; setEngine links it later.
                pendingBinders.put(deviceId, listener);
            }
        }
    }

    public static void unregisterBinder(String deviceId, RemoteEventListener listener) {
        // An unknown device id returns at once without touching the binder or the lock.
        if (bindersByName.containsKey(deviceId)) {
            listener.asBinder().unlinkToDeath(instance, 0);
            synchronized (lock) {
                if (engine != null) {
                    LayerTree e = engine;
                    EngineService svc = instance;
                    EventBus.removeListener(deviceId, svc);
                    if (e.parent != null) {
                        e.parent.removeListener(deviceId, svc);
                    }
                }
                // Removed under the lock, so removeDeadBinders never meets a key without its
                // listener.
                bindersByName.remove(deviceId);
            }
        }
    }

    public EngineService() {
        // Each new service instance becomes the shared death recipient and callback.
        instance = this;
    }

    /**
     * Passing null clears the engine and leaves pending listeners parked.
     */
    public static void setEngine(LayerTree tree) {
        synchronized (lock) {
            engine = tree;
        }
        if (tree != null) {
            // Link listeners that registered before the engine was available
            synchronized (lock) {
                EngineService svc;
                for (String deviceId : pendingBinders.keySet()) {
                    RemoteEventListener listener = pendingBinders.get(deviceId);
                    try {
                        // A listener whose binder died while parked throws here and is skipped.
                        listener.asBinder().linkToDeath(instance, 0);
                        LayerTree e = engine;
                        svc = instance;
                        if (e.parent != null) {
                            e.parent.addListener(deviceId, svc);
                            e.invalidateAll();
                        }
                        bindersByName.put(deviceId, listener);
                    } catch (RemoteException e2) {
                    }
                }
            }
            // Cleared after every pending entry has been tried, whether or not its link succeeded.
            pendingBinders.clear();
        }
    }

    @Override
    public final void onAction(String event, EventPayload data) {
        // The event name doubles as the device id used at registration.
        RemoteEventListener listener = bindersByName.get(event);
        if (listener != null && stub != null) {
            try {
                // A RemoteException from a gone listener is ignored; removal happens through
                // binderDied or unbind.
                listener.onEvent(event, data.type, data.data);
            } catch (RemoteException e) {
            }
        }
    }

    @Override
    public void binderDied() {
        // The recipient is not told which binder died, so every linked listener is checked.
        removeDeadBinders();
    }
}
