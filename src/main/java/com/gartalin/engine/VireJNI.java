package com.gartalin.engine;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import java.lang.reflect.Method;

import app.core.AppHost;
import app.core.AudioBridge;
import app.core.BatteryModule;
import app.core.BluetoothModule;
import app.core.CellularStatus;
import app.core.ContactsLoader;
import app.core.IconPackModule;
import app.core.LayerTree;
import app.core.ResourceBridge;
import app.core.VireProfileManager;
import app.core.WeatherManager;
import app.core.WidgetRenderer;
import app.core.WifiMonitor;

/**
 * Static entry points into the native engine library; none of these methods work until onCreate in
 * VireViewInterface has loaded the library.
 */
public class VireJNI {

    /**
     * Initializes the engine.
     * 
    * @param args Engine arguments.
     */
    public static native boolean init(String[] args);

    /**
     * Updates engine state.
     * 
     * @param currentTime Timestamp passed to the engine.
     */
    public static native void updateEngine(long currentTime);

    /**
     * Notifies the engine of a pause.
     */
    public static native void onPause();

    /**
     * Notifies the engine of a resume.
     */
    public static native void onResume();

    /**
     * Notifies the engine that the wallpaper has changed.
     */
    public static native void wallPaperUpdated();

    /**
     * Shuts the engine down.
     */
    public static native void killEngine();

    /**
     * Passes Java methods, classes and helper objects to the native side.
     */
    public static native void passMethods(
         Method[] methods,
         Class[] types,
         ResourceBridge resourceBridge,
         AppHost appHost,
         ContactsLoader contactsLoader,
         LayerTree layers,
         BatteryModule battery,
         CellularStatus cellular,
         WifiMonitor wifi,
         BluetoothModule bluetooth,
         WidgetRenderer widgetRenderer,
         AudioBridge audioBridge,
         VireProfileManager profileManager,
         IconPackModule iconPackModule,
         WeatherManager weatherManager
    );

    /**
     * Sets location sensor data.
     * 
     * @param lat Latitude.
     * @param lon Longitude.
     */
    public static native void locationSensor(double lat, double lon);

    /**
     * Sends an event to the engine.
     */
    public static native boolean sendEvent(
            String id,
            int type,
            byte[] data, 
            boolean reliable
    );

    /**
     * Registers an event listener.
     * 
     * @param eventName Event name.
     */
    public static native void registerListener(String eventName);

    /**
     * Unregisters an event listener.
     * 
     * @param eventName Event name.
     */
    public static native void unregisterListener(String eventName);

    /**
     * Returns number of enabled listeners for the specified event.
     * 
     * @param event Event name to search for.
     */
    public static native int getEnabledListenerCount(String event);

    /**
     * Handle touch input.
     * 
     * @param canvas    Canvas touched.
     * @param pointerId Touch pointer ID.
     * @param x         X position.
     * @param y         Y position.
     * @param action    Touch action.
     */
    public static native void eventTouchInput(int canvas, int action, int pointerId, float x, float y, long timeMillis, int pointerCount, MotionEvent event);

    /**
     * Handle sensor event.
     * 
     * @param sensor    Sensor type.
     * @param timestamp Sensor timestamp.
     * @param bundle    Sensor values.
     */
    public static native void eventSensors(int sensor, long timestamp, float[] bundle);

    /**
     * Handle configuration event.
     * 
     * @param type Change type.
     * @param json Configuration data.
     */
    public static native void eventConfigurationChange(String type, String json);

    /**
     * Creates a texture with no initial data by passing null as the data argument.
     */
    public static int createTexture(
            int width,
            int height,
            int oesTexture
    ) {
        return createTextureObject(width, height, oesTexture, null);
    }

	public static native Bitmap applyFxToBitmap(
            String fx,
            Bitmap bitmap
    );
	public static native void setRedColor(Bitmap bmp);
	
	/**
	 * Takes width and height in the same order as createTexture.
	 */
	public static native int createTextureObject(
			int width, 
			int height,
			int oesTexture, 
			String data 
	);
	
    /**
     * Copies the given bitmap into the native bitmap handle.
     */
    public static native void bitmapToTexture(
			long nativeBitmap, 
			Bitmap bitmap
	);
    
    public static native void deleteTexture(int texture, int oesTexture);


	/**
	 * Draws one frame of the given canvas.
	 */
	public static native void render(int canvas);

	 public static native void resizeCanvas(int canvas, int width, 	int height);
	 
	 public static native void unregisterCanvas(int canvas);

	 /**
	  * Registers a canvas of the given size and config under its id, so later resizeCanvas and
	  * unregisterCanvas calls can refer to it.
	  */
	 public static native void registerCanvas(int canvas, int width, int height, String config);

	public static native void deinit();


    /**
     * Hands one contact's vCard strings to the engine under the given id.
     */
    public static native void setContactData(int id, String[] vCardArray);


	/**
	 * The restore flag tells the engine whether it is starting from saved state.
	 */
	public static native void onCreate(boolean restore);


	public static native void onDestroy();
	
    /**
     * Uploads a widget's bitmap, or with none the region of its streamed texture, under its
     * label, and reports success.
     */
    public static native boolean widgetTextureFromBMP(
    		int widgetId, 
    		Bitmap bitmap, 
    		int[] cellSize, 
    		int[] region,  
    		String label,
    		int flags,
    		int texture
    		);

	/**
	 * Passes a progress value for the given event and data index to the engine.
	 */
	public static native void updateInfo(
    		int actionType, 
    		String eventName, 
    		int dataIndex, 
    		float progressValue
    );
}
