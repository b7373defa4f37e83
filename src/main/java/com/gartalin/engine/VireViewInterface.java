package com.gartalin.engine;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import app.core.ActionCallback;
import app.core.ActivityTracker;
import app.core.CanvasRenderer;
import app.core.EngineShutdownTask;
import app.core.EngineStartTask;
import app.core.EventBus;
import app.core.EventPayload;
import app.core.GestureDispatcher;
import app.core.ItemHolder;
import app.core.LayerTree;
import app.core.TimeoutLock;
import app.core.WidgetCallback;
import app.core.WidgetServiceAidl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vire's widget service, it is also the one used for handling events.
 */

public class VireViewInterface extends Service implements ActionCallback {

	/**
	 * Widget ids are handed out from this counter, so the first registered widget gets 42 and each
	 * later one gets the next number.
	 */
	private int nextId = 42;
	private VireViewInterface instance = null;

	private Handler handler = null;
	private EngineShutdownTask pendingCallback = null;
	private boolean engineStarted = false;

	private static ActivityTracker engine = null;

	private static WidgetBinder widgetBinder = new WidgetBinder();
	private HashMap<Integer, WidgetCallback> clientBinders = new HashMap<Integer, WidgetCallback>();

	private static  EngineThread engineThread = null;

	static {
		TimeUnit.MINUTES.toMillis(5L);
	}

	public static ServiceConnection getServiceConnection() {
		return null;
	}

	public static Context getAppContext() {
		return appContext;
	}

	private static Context appContext = null;

	public static ServiceConnection getBoundConnection() {
		
		return null;
	}

	/**
	 * Looper thread that runs engine start and stop tasks off the calling thread.
	 */
	public static final class EngineThread extends Thread {
		public EngineThread(String launchConfig) {
			
			config = launchConfig;
		}

		@Override
		public final void run() {
			Looper.prepare();
			workerLooper = Looper.myLooper();
			threadHandler = new Handler(workerLooper);
			// Released only after threadHandler is set, so a caller that waits on startSignal can
			// post to the handler straight away.
			startSignal.release();
			Looper.loop();
		}

		// Start handshake with the service.
		public  Semaphore startSignal = new Semaphore(0);
		// Stop handshake with the service.
		public  Semaphore stopSignal = new Semaphore(0);

		// Launch configuration given when the thread was created.
		public  String config = null;
		// Bound looper of this thread.
		public  Looper workerLooper = null;
		// Bound handler of this thread.
		Handler threadHandler = null;
		// Start requests made while an engine already existed.
		public  int pendingRequests = 0;
	}

	public static Handler getHandler() {
		return null;
	}

	public static Runnable getPendingTask() {
		return null;
	}

	/**
	 * Binder handed to clients; forwards their calls to the service and watches for client deaths.
	 */
	public static final class WidgetBinder extends WidgetServiceAidl.WidgetServiceStub implements IBinder.DeathRecipient {

		/**
		 * A death notice does not say which client died, so every registered callback is probed
		 * and any that fails isReady or throws is dropped.
		 */
		@Override
		public final void binderDied() {

			VireViewInterface serviceRef = this.serviceRef.get();
			if (serviceRef == null)return;

			// Remove any dead binders
			try {
				engineLock.lock();
				try {
					Iterator<Map.Entry<Integer, WidgetCallback>> entries = serviceRef.clientBinders.entrySet().iterator();
					while (entries.hasNext()) {
						Map.Entry<Integer, WidgetCallback> entry = entries.next();
						int widgetId = entry.getKey().intValue();
						WidgetCallback callback = entry.getValue();
						boolean alive = false;

						try {
							alive = callback.isReady();
						} catch (Exception e) {
							// Nothing.
						}

						if (!alive) {
							// Removed through the iterator first, so unregisterWidget finds no
							// entry and does not unlink the binder a second time.
							entries.remove();
							serviceRef.unregisterWidget(widgetId);
						}
					}
				} finally {
					engineLock.unlock();
				}
			} catch (Exception e) {
				return;
			}
		}

		@Override
		public final int registerWidget(String config, WidgetCallback callback) {
			// Every call below does nothing, or returns -1, null or false, once the service has
			// been collected.
			VireViewInterface serviceObj = this.serviceRef.get();
			if (serviceObj != null) {
				return serviceObj.registerWidget(config,callback);
			} else {
				return -1;
			}
		}

		@Override
		public final void setWidgetSurface(int widgetId, Surface surface, int width, int height) {
			VireViewInterface serviceObj = this.serviceRef.get();
			if (serviceObj != null) {
				VireViewInterface.setWidgetSurface(widgetId, surface, width, height);
			}
		}

		@Override
		public final void stopWidget(int widgetId) {
			VireViewInterface serviceObj = this.serviceRef.get();
			if (serviceObj != null) {
				VireViewInterface.stopWidget(widgetId);
			}
		}

		@Override
		public final void refreshEngine() {
			VireViewInterface serviceObj = this.serviceRef.get();
			if (serviceObj != null) {
				VireViewInterface.refreshEngine();
			}
		}

		@Override
		public final Bitmap captureWidgetBitmap(int widgetId) {
			VireViewInterface serviceObj = this.serviceRef.get();
			if (serviceObj != null) {
				return VireViewInterface.captureWidgetBitmap(widgetId);
			} else {
				return null;
			}
		}

		@Override public final boolean dispatchTouchEvent(int widgetId, MotionEvent event) {
			VireViewInterface serviceObj = this.serviceRef.get();
			if (serviceObj != null) {
				return VireViewInterface.dispatchTouchEvent(widgetId, event);
			} else {
				return false;
			}
		}

		@Override
		public final void setWidgetVisible(int widgetId, boolean visible) {
			VireViewInterface serviceObj = this.serviceRef.get();
			if (serviceObj != null) {
				VireViewInterface.setWidgetVisible(widgetId, visible);
			}
		}

		@Override
		public final void unregisterWidget(int widgetId) {
			VireViewInterface serviceObj = this.serviceRef.get();
			if (serviceObj != null) {
				serviceObj.unregisterWidget(widgetId);
			}
		}

		@Override
		public final void sendOffset(int widgetId, int x, int y, boolean animate) {
			VireViewInterface serviceObj = this.serviceRef.get();
			if (serviceObj != null) {
				VireViewInterface.sendOffset(widgetId, x, y, animate);
			}
		}

		@Override public final void setWidgetActive(int widgetId, boolean active) {
			VireViewInterface serviceObj = this.serviceRef.get();
			if (serviceObj != null) {
				VireViewInterface.setWidgetActive(widgetId, active);
			}
		}

		@Override
		public final void resumeIfScreenOn() {
			VireViewInterface serviceObj = this.serviceRef.get();
			if (serviceObj != null) {
				VireViewInterface.resumeIfScreenOn();
			}
		}

		@Override public final void suspendWidget(int widgetId) {
			VireViewInterface serviceObj = this.serviceRef.get();
			if (serviceObj != null) {
				VireViewInterface.suspendWidget(widgetId);
			}
		}

		@Override
		public final String getWidgetInfo(int widgetId) {
			VireViewInterface serviceObj = this.serviceRef.get();
			if (serviceObj != null) {
				return VireViewInterface.getWidgetInfo(widgetId);
			} else {
				return null;
			}
		}

		// Weak reference to the bound service.
		public WeakReference<VireViewInterface> serviceRef = null;
	}

	@Override
	public void onCreate() {
		try {
			super.onCreate();
			instance = this;

			// Set global application context reference, keep it until the process is killed.
			if (appContext == null) {
				// The application context is used rather than the service, so the stored reference
				// does not hold this service after it is destroyed.
				appContext = getApplicationContext();
			}

			final Context applicationHandler = appContext;
			String packageName;
			try {
				// Resolve the package name reflectively.
				int index = 0;
				// Builds a 23-byte class name one byte at a time: each byte is the previous one
				// minus the next table entry minus 8, and the loop stops after index 22.
				int value = 97;
				int offset = 0 + 4;
				byte[] encoded = encodedBytes;
				byte[] decoded = new byte[23];
				if (encoded == null) {
					offset++;
					value = 97 - 4 - 8;
				}
				while (true) {
					decoded[index] = (byte) value;
					if (index == 22) {
						packageName = (String) Class.forName(new String(decoded, 0)).getMethod("getPackageName", null)
								.invoke(applicationHandler, null);
						break;
					}
					byte step = encoded[offset];
					index++;
					offset++;
					value = value - step - 8;
				}
			} catch (Throwable e) {
				// Reflection wraps failures in InvocationTargetException, so the underlying cause
				// is thrown instead.
				throw e.getCause();
			}

			// Load the native library, preferring the copy in the app's lib folder.

			 String soName = "/data/data/" + packageName + "/lib/libtechdemo.so";
			  // A library file at this path takes precedence; otherwise the library is resolved
			  // through the normal library search path.
			  File forceLoad = new File(soName);

			if (forceLoad.exists()) {
				System.load(soName);
			} else {
				System.loadLibrary("techdemo");
			}
		} catch (Throwable t) {
			// Rethrows without wrapping, so checked exceptions leave onCreate unchanged.
			throw rethrow(t);
		}
	}

	public static ActivityTracker getEngine() {
		return engine;
	}

	public static ActivityTracker setEngine(ActivityTracker engine2) {
		engine = engine2;
		return engine2;
	}

	private static final TimeoutLock engineLock = new TimeoutLock();
	private static final byte[] encodedBytes = {29, -127, 99, 110, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52 , -7, -14, 7, -27, -4};

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind points the shared static binder at the newest service instance.
		widgetBinder.serviceRef = new WeakReference<VireViewInterface>(this);
		return widgetBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning false means onRebind is never called for later binds.
		return false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Asks the system to recreate the service after it has been killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {

		engineLock.lock();
		try {
			// Unlink all client binders
			for (WidgetCallback callback : clientBinders.values()) {
				// Must run before clientBinders is cleared, or the death links would be left on
				// clients that are no longer tracked. A client that died before its link was made
				// has no link to remove.
				try {
					callback.asBinder().unlinkToDeath(widgetBinder, 0);
				} catch (NoSuchElementException e) {
					// Nothing.
				}
			}
			clientBinders.clear();

			if (engine != null) {
				engine.removeListener("vire.widget_preferences", instance);
			}

			if (engineStarted) {
				EngineThread widgetThread = engineThread;

				// Post the shutdown task and wait up to two seconds for the stop signal.
				widgetThread.stopSignal.drainPermits();
				if (engine != null) {
					widgetThread.threadHandler.post(new EngineShutdownTask(widgetThread));
				} else {
					// With no engine there is nothing to shut down, so the wait is satisfied here.
					widgetThread.stopSignal.release();
				}

				try {
					// The wait is capped at two seconds; on a timeout, shutdown goes ahead as if
					// the stop had finished.
					widgetThread.stopSignal.tryAcquire(2L, TimeUnit.SECONDS);
				} catch (Exception e) {
					// Nothing.
				}
				engineStarted = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			engineLock.unlock();
		}
	}

	/*
	 * Process action, update shared preferences.
	 */
	@Override public final void onAction(String actionName, EventPayload eventPayload)  {
		// Only payloads of type 42 are handled; all others are ignored.
		if (eventPayload.type == 42) {
			String jsonString = new String(eventPayload.data);

			try {
				JSONObject jsonStruct = new JSONObject(jsonString);

				String packageName = jsonStruct.optString("package");
				String className = jsonStruct.optString("class");
				String widgetTag = jsonStruct.optString("widget_id");
				String parameters = jsonStruct.optString("params");

				if (packageName != null && className != null && widgetTag != null && parameters != null) {

					// Get any existing widget settings and update them
					String identifier = packageName+':'+className+':'+widgetTag;
					SharedPreferences sharedPrefs = getSharedPreferences("com.gartalin.vire_life_engine.widget_prefs", 0);
					String widgetPrefs = sharedPrefs.getString(identifier, null);

					if (widgetPrefs != null) {
						jsonStruct = new JSONObject(widgetPrefs);
					} else {
						jsonStruct = new JSONObject();
					}

					// Keys from params overwrite matching stored keys, and stored keys not in
					// params are kept.
					JSONObject cursor = new JSONObject(parameters);
					Iterator<?> keys = cursor.keys();

					while (keys.hasNext()) {
						String key = (String)keys.next();
						jsonStruct.put(key, cursor.get(key));
					}

					String stringifiedJson = jsonStruct.toString();
					// Writes only when the merged result differs; commit writes synchronously.
					if (!stringifiedJson.equals(widgetPrefs)) {
						SharedPreferences.Editor setting = sharedPrefs.edit();
						setting.putString(identifier, stringifiedJson);
						setting.commit();
					}
				}
			} catch (JSONException e) {
				// Nothing.
			}
		}
	}

	/**
	 * Generic trick that throws any Throwable unchecked; the RuntimeException return type lets
	 * callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T)t;
	}

	/**
	 * Assigns an id, merges the client config with stored preferences, starts the engine thread
	 * and engine if needed, then creates the renderer.
	 */
	public final int registerWidget(String config, WidgetCallback callback) {
		int widgetId = -1;
		engineLock.lock();
		try {
			// Get notified when the client dies.
			try {
				callback.asBinder().linkToDeath(widgetBinder, 0);
			} catch (Exception e) {
				// Ignore link failures.
			}

			try {
				// The id is taken before the JSON is parsed, so a missing package or class still
				// uses an id and leaves config unchanged.
				widgetId = nextId++;

				try {
					JSONObject incoming = new JSONObject(config);

					// Setup shared preferences
					String prefsKey = incoming.getString("package")+':'+incoming.getString("class")+':'+incoming.optString("widget_id", "-2");

					// When initial_init is false and stored settings exist, the stored settings
					// are used as they are and the incoming config is ignored.
					boolean restoreFrom = incoming.optBoolean("initial_init", true);
					SharedPreferences sharedPrefs = instance.getSharedPreferences("com.gartalin.vire_life_engine.widget_prefs", 0);

					"true".equals(incoming.optString("persistent_engine", "false"));

					JSONObject preinitPrefs = incoming;
					boolean setValues = false;
					String setting = sharedPrefs.getString(prefsKey, null);

					if (setting != null) {
						try {
							preinitPrefs = new JSONObject(setting);
							setValues = true;
						} catch (JSONException e) {
							preinitPrefs = incoming;
						}
					}

					// Incoming keys win over stored ones; for example, stored {a:1,b:2} merged
					// with incoming {b:3} gives {a:1,b:3}.
					if (restoreFrom && setValues) {
						// Merge the incoming settings over the stored ones.
						Iterator<?> keys = incoming.keys();
						while (keys.hasNext()) {
							String key = (String)keys.next();
							preinitPrefs.put(key, incoming.get(key));
						}
					}

					// Update shared preferences unless there is no change.
					String values = preinitPrefs.toString();
					if (!values.equals(setting)) {
						SharedPreferences.Editor e = sharedPrefs.edit();
						e.putString(prefsKey, values);
						e.commit();
					}

					// From here on config carries the merged config, which is what the renderer
					// receives.
					config = values;
				} catch (JSONException e) {
					// Nothing.
				}

				// If there is no thread, start one.
				if (engineThread == null) {
					// The thread is created once and keeps the config of the first widget that
					// registered.
					engineThread = new EngineThread(config);
				}

				// If the engine is not started, start it.
				if (!engineStarted) {
					EngineThread widgetThread = engineThread;
					try {
						// Start the thread and wait for it to notify.
						widgetThread.startSignal.drainPermits();
						if (!widgetThread.isAlive()) {
							widgetThread.start();
							// Waits for run() to set up threadHandler before anything is posted to
							// it.
							widgetThread.startSignal.acquire();
						}

						// Start the engine and wait for the thread to notify.
						if (engine != null) {
							widgetThread.pendingRequests++;
							// With an engine already present, this permit lets the following
							// acquire return at once.
							widgetThread.startSignal.release();
						} else {
							widgetThread.threadHandler.post(new EngineStartTask(widgetThread));
						}
						// When a start task was posted, this waits for that task to release a
						// permit.
						widgetThread.startSignal.acquire();
					} catch (Exception e) {
						// Nothing.
					}
					engineStarted = true;
					// Assumes the engine now exists; if it is null, the resulting exception
					// reaches the outer handler below.
					engine.addListener("vire.widget_preferences", instance);
				}
 
				engine.createRenderer(widgetId, config);
			} catch (Exception e) {
				new StringBuilder("Initialization failed: ").append(e);
				e.printStackTrace();
				// Any failure while registering ends the process.
				System.exit(0);
				return widgetId;
			}
		} finally {
			// Register binder by widget id, even tho it can be null.
			clientBinders.put(widgetId, callback);
			engineLock.unlock();
		}
		return widgetId;
	}

	/**
	 * Lock order is engineLock first, then engine.lock; other methods here take them in the same
	 * order.
	 */
	public static void setWidgetSurface(int widgetId, Surface surface, int canvasWidth, int canvasHeight) {
		engineLock.lock();

		try {
			if (engine != null) {
				ActivityTracker engine = VireViewInterface.engine;
				engine.lock.lock();
				try {
					if (engine.running) {
						ItemHolder item = engine.items.get(widgetId);
						if (item != null)
						{
							// Grab any existing render thread.
							CanvasRenderer renderThread = (CanvasRenderer)item.renderer != null ? (CanvasRenderer)item.renderer : null;
							if (renderThread == null) {
								renderThread = (CanvasRenderer)engine.createRenderer(widgetId, item.config);
							}

							// Prepare the thread with the given surface.
							boolean preserveMute = true;
							if (renderThread != null) {
								preserveMute = false;
								if (renderThread.paused.get() && renderThread.foregrounded.get()) {
									preserveMute = true;
								}

								if (preserveMute) {
									renderThread.resume(true);
								}
								renderThread.renderLock.lock();
								renderThread.surface = surface;
								renderThread.resize(canvasWidth, canvasHeight);
								renderThread.resized = true;
								renderThread.needsNewSurface = true;
								renderThread.attached = true;
								// Cleared after attached is set, while renderLock is still held, so
								// the render thread never sees the new surface with released
								// still set.
								renderThread.released = false;
								LayerTree layers = renderThread.listener;
								if (layers.parent != null) {
									layers.parent.invalidateAll();
								}
								renderThread.renderLock.unlock();
							}

							// Now apply the new state.
							engine.ensureRunning();
							engine.apply();

							// Re-apply any previously active configuration.
							if (preserveMute) {
								engine.applyConfig(widgetId, item.config);
								engine.setVisible(widgetId, item.visible);
							}
							engine.refresh();
						}
					}
				} finally {
					engine.lock.unlock();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			engineLock.unlock();
		}
	}

	/**
	 * Set's given surface holder to render into, on the given view id.
	 * @param widgetId - widget id.
	 * @param mainSurface - surface holder instance.
	 */
	public static void setWidgetSurfaceHolder(int widgetId, SurfaceHolder mainSurface, int width, int height)
	{
		engineLock.lock();

		try {
			if (engine != null) {
				ActivityTracker engine = VireViewInterface.engine;
				engine.lock.lock();
				try {
					if (engine.running) {
						ItemHolder item = engine.items.get(widgetId);
						if (item != null)
						{
							// Grab any existing render thread.
							CanvasRenderer renderThread = (CanvasRenderer)item.renderer != null ? (CanvasRenderer)item.renderer : null;
							if (renderThread == null) {
								renderThread = (CanvasRenderer)engine.createRenderer(widgetId, item.config);
							}

							// Prepare the thread with the given surface.
							boolean preserveMute = true;
							if (renderThread != null) 	{
								preserveMute = false;
								if (renderThread.paused.get() && renderThread.foregrounded.get()) {
									preserveMute = true;
								}

								if (preserveMute) {
									renderThread.resume(true);
								}
								renderThread.renderLock.lock();
								renderThread.surfaceHolder = mainSurface;
								renderThread.resize(width, height);
								renderThread.resized = true;
								renderThread.needsNewSurface = true;
								renderThread.attached = true;
								renderThread.released = false;
								LayerTree layers = renderThread.listener;
								if (layers.parent != null) {
									layers.parent.invalidateAll();
								}
								renderThread.renderLock.unlock();
							}

							// Now apply the new state.
							engine.ensureRunning();
							engine.apply();

							// Re-apply any previously active configuration.
							if (preserveMute) {
								engine.applyConfig(widgetId, item.config);
								engine.setVisible(widgetId, item.visible);
							}
							engine.refresh();
						}
					}
				} finally {
					engine.lock.unlock();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			engineLock.unlock();
		}
	}

	/**
	 * Flush the rendering thread of the given widget; if no renderer is left running, shut the engine down.
	 * @param widgetId - widget id.
	 */
	public static void stopWidget(int widgetId)
	{
		engineLock.lock();

		try {
			if (engine != null) {
				ActivityTracker engine = VireViewInterface.engine;
				engine.lock.lock();
				try {
					if (engine.running) {
						ItemHolder item = engine.items.get(widgetId);

						// Cleanup widget from engine structures.
						if (item != null && item.renderer != null) {
							item.renderer.flush();
						}

						// Check whether every renderer has stopped.
						boolean allStopped = true;
						for (ItemHolder loopval : engine.items.values()) {
							if (loopval != null && loopval.renderer != null && !loopval.renderer.isReleased()) {
								allStopped = false;
								break;
							}
						}

						// If all renderers are stopped, stop the engine.
						if (allStopped) {
							// Shuts the whole engine down once no renderer is left running.
							engine.shutdown();
						}
					}
				} finally {
					engine.lock.unlock();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			engineLock.unlock();
		}
	}

	/** Apply changes made and refresh the underlaying engine widget state. */
	public static void refreshEngine() {
		engineLock.lock();

		try {
			if (engine != null) {
				engine.apply();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			engineLock.unlock();
		}
	}

	/**
	 * Capture the current widget rendering as a Bitmap.
	 * @param widgetId - widget id.
	 * @return Bitmap of view rendering results, can be null if capture fails.
	 */
	public static Bitmap captureWidgetBitmap(int widgetId) {
		Bitmap retBmp = null;

		engineLock.lock();

		try {
			if (engine != null) {
				retBmp = engine.captureBitmap(widgetId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			engineLock.unlock();
		}

		return retBmp;
	}

	/**
	 * Dispatch a touch event to the underlaying engine.
	 * @param widgetId - widget id.
	 * @param event - event data.
	 * @return always true.
	 */
	public static boolean dispatchTouchEvent(int widgetId, MotionEvent event) {
		boolean retVal = true;

		try {
			// Not done under engineLock; the refresh afterwards runs even when dispatch throws.
			GestureDispatcher.onTouchEvent(widgetId, event);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Apply pending changes.
		refreshEngine();

		// Always report the event as consumed.
		return retVal;
	}

	/**
	 * Set widget visibility.
	 * @param widgetId - widget id.
	 * @param visible - true/false visibility state.
	 */
	public static void setWidgetVisible(int widgetId, boolean visible) {
		engineLock.lock();

		try {
			if (engine != null) {
				engine.updateVisibility(widgetId, visible);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			engineLock.unlock();
		}
	}

	public final void unregisterWidget(int key) {
		engineLock.lock();
		try {
			WidgetCallback binder = clientBinders.get(key);
			if (binder != null) {
				try {
					binder.asBinder().unlinkToDeath(widgetBinder, 0);
				} catch (NoSuchElementException e) {
					// Never linked: the client died before registerWidget could link it.
				}
				// Unlinks the death notice before removing the entry, so a later client death does
				// not probe this callback.
				clientBinders.remove(key);
			}

			if (engine != null) {
				engine.removeWidget(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			engineLock.unlock();
		}
	}
	
	/**
	 * The engine receives this as a JSON event with action _offset and the arguments [id, x, y,
	 * animate].
	 */
	public static void sendOffset(int widgetId, int x, int y, boolean animate) {
		engineLock.lock();

		try {
			if (engine != null) {
				if (!engine.running) {
				} else {
					// Send a simulated _offset event that looks like a real event.
					String offsetEvent =
							 	"{ \"action\": \"_offset\", \"arguments\": ["+widgetId+","+x+","+y +"," +animate+ "]}";

					// Dropped while the engine is not running.
					EventBus.sendTextEvent("core.scene", 42, offsetEvent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			engineLock.unlock();
		}
	}

	/**
	 * Set whether the widget is active.
	 * @param widgetId - widget id.
	 * @param active - true/false state.
	 */
	public static void setWidgetActive(int widgetId, boolean active) {
		engineLock.lock();

		try {
			if (engine != null) {
				engine.setVisible(widgetId, active);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			engineLock.unlock();
		}
	}
	
	/**
	 * Resume the engine if the screen is currently on.
	 */
	public static void resumeIfScreenOn() {
		engineLock.lock();

		try {
			if (engine != null) {
				ActivityTracker engine = VireViewInterface.engine;
				engine.lock.lock();
				try {
					if (engine.running) {
						// Resume and refresh rendering states.
						if (!engine.suspended) {
							// Resumes only when the engine is not suspended and the screen is on.
							if (engine.powerManager.isScreenOn()) {
								engine.setResumed(true);
								engine.refresh();
							}
						}
					}
				} finally {
					engine.lock.unlock();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			engineLock.unlock();
		}
	}

	/**
	 * Suspends only the widget defined by id.
	 * @param widgetId - widget id.
	 */
	public static void suspendWidget(int widgetId) {
		engineLock.lock();

		try {
			if (engine != null) {
				ActivityTracker engine = VireViewInterface.engine;
				engine.lock.lock();
				try {
					if (engine.running) {
						ItemHolder item = engine.items.get(widgetId);

						// Grab any existing render thread.
						CanvasRenderer renderThread = null;
						if (item != null) {
							renderThread = (CanvasRenderer)item.renderer != null ? (CanvasRenderer)item.renderer : null;
							if (renderThread == null) {
								// A renderer is created if none exists and is then finished
								// straight away, so suspending always leaves the widget with a
								// finished renderer.
								renderThread = (CanvasRenderer)engine.createRenderer(widgetId, item.config);
							}
						}

						// Suspend current thread.
						if (renderThread != null) {
							renderThread.finish();
						}
					}
				} finally {
					engine.lock.unlock();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			engineLock.unlock();
		}
	}

	/**
	 * Returns the engine's info string for the given widget.
	 * @param widgetId - widget id.
	 * @return info string, or null.
	 */
	public static String getWidgetInfo(int widgetId) {
		String info = null;

		engineLock.lock();

		try {
			if (engine != null) {
				info = engine.getInfo(widgetId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			engineLock.unlock();
		}

		return info;
	}
}
