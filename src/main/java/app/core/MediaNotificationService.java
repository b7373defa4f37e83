/*
 * Runs as a notification listener service so that it can register a RemoteController. It copies
 * the active media client's metadata and playback state into static volatile fields that other
 * code reads. onCreate registers the controller and checks whether a specific media app package is
 * installed. Each client callback updates the fields and then calls
 * soundController.publishStatus(false) when a listener is attached. sendMediaKey treats a non-null
 * remoteController as a sign that the service is running, and broadcasts key down then key up,
 * aimed at that media package when it was found.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;

import java.lang.reflect.Method;

// Retrieves media metadata and play state

public final class MediaNotificationService extends NotificationListenerService implements RemoteController.OnClientUpdateListener {
    /**
     * Byte table that decodeString reads as running deltas; some entries also serve as the
     * arguments passed to decodeString.
     */
    private static final byte[] encodedNames = {2, 104, 94, 10, 15, -8, 16, -1, -4, -3, -52, 55, 14, 1, 8, -13, 11, 8, -68, 23, 46, 1, 8, -13, 21, -2, 15, -8, 16, -1, -4, -3, -52, 55, 14, 1, 8, -13, 11, 8, -68, 68, -1, -61, 36, 19, 4, 10, -8, 8, 0, -22, 22, 15, -11, 8, 0, 15, 0, 17, -34, 19, 4, 10, -8, 8, 0, -26, 39, -6, 11};
    /**
     * This is null until onCreate succeeds, and again after onDestroy or an exception during
     * setup; sendMediaKey does nothing while it is null.
     */
    public static volatile RemoteController remoteController = null;
    public static volatile String title = "";
    public static volatile String artist = "";
    public static volatile String album = "";
    /**
     * A value of -1 means unknown; it matches the defaults passed to the metadata getters below.
     */
    public static volatile long trackNumber = -1;
    private static volatile long position = -1;
    public static volatile long duration = -1;
    public static volatile int playState = RemoteControlClient.PLAYSTATE_STOPPED;
    public static volatile Bitmap artwork = null;

    public static volatile SoundController soundController = null;
    /**
     * This is static so that the static sendMediaKey can read it; each onCreate sets it again.
     */
    private static boolean mediaCenterInstalled = false;

    private AudioManager audioManager = null;

    @Override
    public final void onCreate() {
        MediaNotificationService.mediaCenterInstalled = this.isMediaCenterInstalled();
        this.audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        try {
            MediaNotificationService.remoteController = new RemoteController(this, this);

            // If registration returns false, the controller stays assigned but without the artwork
            // size; an exception anywhere in this block clears it.
            if (this.audioManager.registerRemoteController(MediaNotificationService.remoteController)) {
                // Artwork bitmaps are requested at 128 by 128 pixels.
                MediaNotificationService.remoteController.setArtworkConfiguration(128, 128);
            }

        } catch (Exception e) {
            MediaNotificationService.remoteController = null;
        }
    }

    @Override
    public final void onDestroy() {
        if (this.audioManager != null) {
            if (MediaNotificationService.remoteController != null) {
                // Unregistering and clearing happen only when both audioManager and
                // remoteController are set.
                this.audioManager.unregisterRemoteController(MediaNotificationService.remoteController);
                this.audioManager = null;
                MediaNotificationService.remoteController = null;
            }
        }
    }

    @Override
    public final void onNotificationPosted(StatusBarNotification statusBarNotification) {
    }

    @Override
    public final void onNotificationRemoved(StatusBarNotification statusBarNotification) {
    }

    @Override
    public final void onClientChange(boolean previousClientExpired) {
        // State is reset to stopped only when the previous client expired; otherwise the fields
        // keep their values until the new client sends updates.
        if (previousClientExpired) {
            playState = RemoteControlClient.PLAYSTATE_STOPPED;

            // Notify the listener, if one is attached
            if (soundController != null) {
                soundController.publishStatus(false);
            }
        }
    }

    @Override
    public final void onClientMetadataUpdate(RemoteController.MetadataEditor metadata) {
        MediaNotificationService.title = metadata.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, "");
        artist = metadata.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "");
        album = metadata.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "");
        // Missing numeric keys give -1 and missing strings give an empty string, so readers never
        // see null text.
        trackNumber = metadata.getLong(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, -1);
        duration = metadata.getLong(MediaMetadataRetriever.METADATA_KEY_DURATION, -1);

        if (remoteController != null) {
            // The position is sampled from the controller at the moment the metadata arrives, and
            // set to -1 when there is no controller.
            MediaNotificationService.position = remoteController.getEstimatedMediaPosition();
        }
        else {
            MediaNotificationService.position = -1;
        }

        // Artwork, or null if the client supplies none
        artwork = metadata.getBitmap(RemoteController.MetadataEditor.BITMAP_KEY_ARTWORK, null);

        // Notify the listener, if one is attached
        if (soundController != null) {
            soundController.publishStatus(false);
        }
    }

    @Override
    public final void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
        // This overload also carries the current position, which overwrites the estimate taken at
        // the last metadata update.
        MediaNotificationService.position = currentPosMs;

        MediaNotificationService.playState = state;

        // Notify the listener, if one is attached
        if (soundController != null) {
            soundController.publishStatus(false);
        }
    }

    @Override
    public final void onClientPlaybackStateUpdate(int state) {
        // This state-only overload leaves position as it was.
        MediaNotificationService.playState = state;

        // Notify the listener, if one is attached
        if (soundController != null) {
            soundController.publishStatus(false);
        }
    }

    @Override
    public final void onClientTransportControlUpdate(int transportControlFlags) {

    }

    /**
     * Returns true only when a reflective lookup taking the package name and a flags value of 1
     * returns a non-null result; any Exception from the lookup, or a null result, gives false.
     */
    private boolean isMediaCenterInstalled() {
        try {
            try {
                PackageManager packageManager_ = getPackageManager();
                Object apkInfo;
                try {
                    final String mediaCenterPackage = "com.android.mediacenter";
                    Object[] args = new Object[2];
                    args[1] = 1;
                    args[0] = mediaCenterPackage;
                    Class<?> packageManagerClass = Class.forName(decodeString(encodedNames[13], encodedNames[16], encodedNames[45]));
                    byte seed = encodedNames[50];
                    Method getPackageInfo = packageManagerClass.getMethod(decodeString(seed, seed | 27, encodedNames[50]), String.class, int.class);
                    apkInfo = getPackageInfo.invoke(packageManager_, args);
                } catch (Throwable reason) {
                    // The cause is rethrown so that the catch below sees the real Exception; a
                    // cause that is an Error falls through to the outer catch and rethrow.
                    throw reason.getCause();
                }

                if (apkInfo != null) {
                    return true;
                }
            } catch (Exception notinstalled) {
            }
            return false;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Sends a press and a release of the given key code as media button broadcasts
    public static void sendMediaKey(Context context, int mediaKey) throws Throwable {
        // No key is sent while the service holds no controller.
        if (remoteController != null) {

            Intent keyIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);

            // Setting the package limits delivery to that app; without it, any receiver registered
            // for the action can get the broadcast.
            if (mediaCenterInstalled) {
                keyIntent.setPackage("com.android.mediacenter");
            }

            keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, mediaKey));

            try {
                Object[] args = new Object[2];
                args[1] = null;
                // The null second argument is the receiver permission of
                // sendOrderedBroadcast(Intent, String), so no permission is required.
                args[0] = keyIntent;
                byte seed = encodedNames[13];
                byte offset = encodedNames[50];
                Class<?> contextClass = Class.forName(decodeString(seed, offset, offset | 9));
                Method sendOrderedBroadcastMethod = contextClass.getMethod("sendOrderedBroadcast", Intent.class, String.class);
                sendOrderedBroadcastMethod.invoke(context, args);

            } catch (Throwable targetException) {
                throw targetException.getCause();
            }

            // The release is sent as a second ordered broadcast after the press, so a receiver
            // sees a complete key press.
            keyIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);

            if (mediaCenterInstalled) {
                keyIntent.setPackage("com.android.mediacenter");
            }

            keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, mediaKey));

            try {
                Object[] args = new Object[2];
                args[1] = null;
                args[0] = keyIntent;
                byte seed = encodedNames[13];
                byte offset = encodedNames[50];
                Class<?> contextClass = Class.forName(decodeString(seed, offset, offset | 9));
                Method sendOrderedBroadcastMethod = contextClass.getMethod("sendOrderedBroadcast", Intent.class, String.class);
                sendOrderedBroadcastMethod.invoke(context, args);

            } catch (Throwable targetException) {
                throw targetException.getCause();
            }
        }
    }

    // Builds a string from running deltas stored in encodedNames
    private static String decodeString(final int seed, final int offset, final int length) {
        // Produces length + 14 bytes. The first byte is 103 - 6*seed, and each later byte adds
        // encodedNames[index] - 2 to the one before it, with index starting at offset*2 + 4. For
        // example, offset 0 reads from index 4 onward. Each value is cut to 8 bits, and the
        // high-byte String constructor then turns every byte into a char in 0..255.
        int index = offset * 2 + 4;
        int value = 103 - seed * 6;
        int count = -1;
        int size = length + 14;
        final byte[] intermediary = MediaNotificationService.encodedNames;
        final byte[] source_ = new byte[size];
        int last = size - 1;

        if (intermediary == null) {
            value = value + last - 2;
            index++;
        }

        while (true) {
            ++count;
            source_[count] = (byte) value;

            // The loop stops right after filling the last slot, so it reads only size - 1 deltas.
            if (count == last) {
                return new String(source_, 0);
            }
            value = value + intermediary[index] - 2;
            ++index;
        }
    }

    // Lets checked exceptions pass through a method that does not declare them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Same unchecked-rethrow technique as above; the declared return value is never produced.
        throw (T) thrown;
    }

}
