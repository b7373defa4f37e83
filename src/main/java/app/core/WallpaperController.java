/*
 * Relays wallpaper events and prepares wallpaper bitmaps. As an EngineModule it registers itself
 * with the ActivityTracker for one event name on start and unregisters on stop. onAction parses
 * the JSON payload and forwards its queue and event as a wallpaper command through the current
 * activity's WallpaperManager. The static helpers crop a bitmap to the screen or to the desired
 * wallpaper size, map an effect string to an effect name, and decide from the default shared
 * preferences whether the stored wallpaper config must be turned off.
 */
package app.core;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public final class WallpaperController implements EngineModule, ActionCallback {
    private ActivityTracker eventBus = null;
    /**
     * Delta table that cropBitmap reads from index 4 through 25 to rebuild a class name.
     */
    private static final byte[] encodedWallpaperClass = {59, 45, -13, 88, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52, -7, -14, 7, -27, -4};
    private static float parallaxFactor = 2.0F;
    /**
     * Separator that marks a modifier inside an effect string; resolveEffect reads the text after
     * its first occurrence.
     */
    private static String configPrefix = "__";
    public static String effectName = "parallax";
    /**
     * When set, clearWallpaperConfig turns the config off and returns true without looking at the
     * current wallpaper.
     */
    public static boolean resetRequested = false;
    public float offsetX = 0;
    public float offsetY = 0;
    @Override
    public final void start(ActivityTracker host) {
        this.eventBus = host;
        this.eventBus.addListener("vire.wallpaper_event_relay", this);
    }

    @Override
    public final void stop() {
        // stop expects start to have run first, since eventBus is null before start and after
        // stop.
        this.eventBus.removeListener("vire.wallpaper_event_relay", this);
        this.eventBus = null;
    }

    @Override
    public final void resume() {

    }

    @Override
    public final void pause() {

    }

    @Override
    public final void onAction(String action, EventPayload payload) {
        String queue;
        String event;
        WallpaperManager wallpaperManager;
        View contentView;
        IBinder windowToken;
        try {
            // The payload bytes are decoded with the platform default charset; a missing "queue"
            // or "event" key throws JSONException, and the event is then dropped.
            JSONObject json = new JSONObject(new String(payload.data));
            queue = json.getString("queue");
            event = json.getString("event");

            if (queue != null && event != null) {
                // A tracked current activity is required here; only JSONException is caught by
                // this method.
                AppHost currentActivity = ActivityTracker.currentActivity;
                wallpaperManager = currentActivity.wallpaperManager;
                contentView = currentActivity.contentView;

                if (contentView != null) {
                    // A view that is not attached to a window has no token, and the command is
                    // then skipped.
                    windowToken = contentView.getWindowToken();

                    // Forward the event to the live wallpaper
                    if ( (windowToken != null) && (wallpaperManager != null) ) {
                        Bundle bundle = new Bundle();
                        bundle.putString("queue", queue);
                        bundle.putString("event", event);
                        // The x, y and z arguments are passed as 0; queue and event travel in the
                        // extras bundle.
                        wallpaperManager.sendWallpaperCommand(windowToken, "com.gartalin.wallpaper_event_relay", 0, 0, 0, bundle);
                    }
                }

            }
        } catch (JSONException e) {
            return;
        }
    }


    /**
     * Returns bm, or a cropped and possibly scaled copy of it, for use as a wallpaper. Parallax
     * mode always cuts a centered horizontal band. Otherwise the bitmap is cropped to the desired
     * aspect ratio. When the ratios already match and the bitmap is not taller than the desired
     * height, bm itself comes back.
     */
    public static Bitmap cropBitmap(Context context, Bitmap bm, WallpaperManager wpManager, boolean parallax) throws Throwable {
        Bitmap croppedBitmap = bm;
        int bitmapWidth = 0;
        int bitmapHeight = 0;
        bitmapWidth = croppedBitmap.getWidth();
        bitmapHeight = croppedBitmap.getHeight();
        float imgRatio;
        Resources res;
        try {
            // This is height over width, so a 2000x1000 bitmap gives 0.5.
            imgRatio = ( (float) bitmapHeight) / bitmapWidth;
            // Decodes the name of the class whose getResources() is called on the context
            int count = 0;
            // The loop writes 23 bytes. The first is 97, and each next byte adds -encoded[offset]
            // - 8 with offset starting at 4. The result names the class used for the reflective
            // getResources call on the context.
            int value = 97;
            byte[] encoded = WallpaperController.encodedWallpaperClass;
            int offset = 0 + 4;
            byte[] className = new byte[23];
            if (encoded == null) {
                offset++;
                value = 97 + -23 - 8;
            }
            while (true) {
                className[count] = (byte) value;
                if (++count == 23) {
                    res = (Resources) Class.forName(new String(className, 0)).getMethod("getResources", null)
                            .invoke(context, null);
                    break;
                }
                int delta = -encoded[offset];
                offset++;
                value = value + delta - 8;
            }
        } catch (Throwable e) {
            // This unwraps the reflective failure so the caller sees the underlying exception.
            throw e.getCause();
        }
        DisplayMetrics metrics = res.getDisplayMetrics();
        final int screenWidth = metrics.widthPixels;
        final int screenHeight = metrics.heightPixels;

        // Parallax mode cuts a horizontal band matching the screen's aspect at parallaxFactor scale
        if (parallax) {
            // With factor 2, a 2000x1000 bitmap gives scale 2000/(1000/2) = 4. On a screen more
            // than twice as tall as wide it grows, so that the band keeps to the bitmap's height.
            final float scale = Math.max(bitmapWidth / (bitmapHeight / parallaxFactor),
                    (float) bitmapWidth / bitmapHeight * screenHeight / screenWidth);
            // Continuing the example on a 1080x1920 screen: the second term is 2*1920/1080, about
            // 3.56, so scale stays 4 and cropHeight = 2000/4*1920/1080, about 888, taken from y =
            // 56.
            final int cropHeight = (int) (bitmapWidth / scale * ((float) screenHeight / screenWidth));
            croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, (bitmapHeight - cropHeight) / 2, bitmapWidth, cropHeight);

            // The band is scaled only when it is taller than the screen; in the example 888 is
            // less than 1920, so it stays 2000x888.
            if ( croppedBitmap != null && cropHeight > screenHeight) {
                croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, (int) (screenWidth * scale), screenHeight, true);
            }

        } else {
            int desiredHeight = 0;
            int desiredWidth = 0;

            // The size the WallpaperManager asks for is preferred; without a manager, the bitmap's
            // own size is used.
            if (wpManager != null) {
                desiredHeight = wpManager.getDesiredMinimumHeight();
                desiredWidth = wpManager.getDesiredMinimumWidth();

            }
            else {
                desiredHeight = croppedBitmap.getHeight();
                desiredWidth = croppedBitmap.getWidth();

            }

            // Zero or negative sizes fall back to the screen height and twice the screen width,
            // for example 1920 and 2160 on a 1080x1920 screen.
            if (desiredHeight <= 0 || desiredWidth <= 0) {
                if (desiredHeight <= 0) {
                    desiredHeight = screenHeight;
                }

                if (desiredWidth <= 0) {
                    desiredWidth = (screenWidth << 1);
                }
            }

            // Compare the aspect ratio of the desired wallpaper size with the bitmap's
            float wallpaperRatio = (float) desiredHeight / desiredWidth;

            // The floats are compared for exact equality. Matching ratios only lead to scaling
            // down, and only when the bitmap is taller than desired.
            if ( (wallpaperRatio == imgRatio) && (desiredHeight < bitmapHeight) ) {
                croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, desiredWidth, desiredHeight, true);
            } else if (wallpaperRatio != imgRatio) {
                int cropWidth;
                int cropHeight;

                // Keep the full extent on one axis, crop the other one
                if (wallpaperRatio > imgRatio) {
                    cropWidth = (int) (bitmapHeight / wallpaperRatio);
                    cropHeight = bitmapHeight;

                } else {
                    cropWidth = bitmapWidth;
                    cropHeight = (int) (bitmapWidth * wallpaperRatio);
                }

                // Crop centered
                croppedBitmap = Bitmap.createBitmap(croppedBitmap, (bitmapWidth - cropWidth) / 2, (bitmapHeight - cropHeight) / 2, cropWidth, cropHeight);

                if (croppedBitmap != null) {
                    // Scaling happens only when the crop is taller than desired; in the example
                    // 1000 is less than 1920, so the crop stays unscaled.
                    if (desiredHeight < cropHeight) {
                        croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, desiredWidth, desiredHeight, true);
                    }
                }
            }
        }

        return croppedBitmap;
    }

    /**
     * Returns "picture_loop" when the text after the first "__" starts with 'l', otherwise
     * effectName. For "x__loop" the modifier is "loop". For a string ending in "__" the modifier
     * is empty and charAt(0) throws StringIndexOutOfBoundsException.
     */
    public static String resolveEffect(String effect) {
        // If there is a modifier...
        if (effect.contains(WallpaperController.configPrefix)) {
            String modifier = effect.substring(effect.indexOf(WallpaperController.configPrefix) + WallpaperController.configPrefix.length());

            // ...and is 'looping'...
            if (modifier.charAt(0) == 'l') {
                return "picture_loop";
            }

        }

        return WallpaperController.effectName;
    }

    /**
     * Returns true when the enabled flag is turned off, or when a reset was requested, and false
     * otherwise. When a live wallpaper is set, the flag stays on only if it was on and the stored
     * name equals that wallpaper's flattened component. With no live wallpaper, the stored name is
     * cleared and false is returned.
     */
    public static boolean clearWallpaperConfig() {
        AppHost activity = null;
        WallpaperManager wpManager = null;
        WallpaperInfo wallpaper = null;
        SharedPreferences preferences = null;

        String wallpaperName = "";
        boolean isCurrentWallpaperConfigured = false;

        try {
            activity = ActivityTracker.currentActivity;

            wpManager = ((activity != null) ?activity.wallpaperManager :null);
            // getWallpaperInfo returns null when the current wallpaper is not a live wallpaper,
            // which leads to the name-clearing branch below.
            wallpaper = wpManager == null ? null : wpManager.getWallpaperInfo();
            preferences = ( (activity != null) ? PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()) : null );

            if (preferences != null) {
                // The reset path writes the flag as false and returns right away, skipping the
                // wallpaper comparison.
                if (WallpaperController.resetRequested) {
                    SharedPreferences.Editor editor = preferences.edit();
                    if (editor != null) {
                        editor.putBoolean("__os_specific__wallpaper_config_enabled", false);
                        editor.commit();
                    }
                return true;
                } else {
                    isCurrentWallpaperConfigured = preferences.getBoolean("__os_specific__wallpaper_config_enabled", false);
                    wallpaperName = preferences.getString("android_current_wallpaper", "");
                }

            }

            // Reached with a live wallpaper set; when preferences are missing, the flag and name
            // keep their defaults, so the flag is treated as off.
            if (wallpaper != null) {
                String flattenName = wallpaper.getComponent().flattenToString();

                // Nothing to reset while the config is enabled for the wallpaper that is currently set
                if ( isCurrentWallpaperConfigured && wallpaperName.contentEquals(flattenName)) {
                    return false;
                }

                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    if (editor != null) {
                        editor.putBoolean("__os_specific__wallpaper_config_enabled", false);
                    }

                    editor.commit();
                }

                return true;
            }

            // With no live wallpaper, the stored name is emptied but the enabled flag is left as
            // it is.
            if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("android_current_wallpaper", "");
                editor.commit();
            }
        } catch (NullPointerException nullp) {
            // A NullPointerException anywhere in this method is reported as nothing having been
            // cleared.
            return false;
        }

        return false;
    }
}
