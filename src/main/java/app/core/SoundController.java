/*
 * Copies MediaNotificationService's static now-playing fields into a JSON object and sends its
 * text through EventBus as one event.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publishes the now-playing state that MediaNotificationService keeps as JSON on
 * "core.status.media".
 */
public final class SoundController {

    void publishStatus(boolean reliable) {
        // Event type 6 and the reliable flag pass straight to EventBus. The JSON text travels as
        // bytes in the platform's default charset.
        EventBus.sendEvent("core.status.media", 6, buildStatusJson().toString().getBytes(), reliable);
    }

    static JSONObject buildStatusJson() {
        JSONObject status = new JSONObject();
        try {
            status.put("title", MediaNotificationService.title);
            status.put("artist", MediaNotificationService.artist);
            status.put("album", MediaNotificationService.album);
            status.put("track_number", MediaNotificationService.trackNumber);
            status.put("duration", MediaNotificationService.duration);
            // A RemoteControlClient play state, for example 3 for playing.
            status.put("play_state", MediaNotificationService.playState);
        } catch (JSONException e) {
            // A failed put is only logged. The object still comes back holding every field that
            // was put before the failure.
            e.printStackTrace();
        }
        return status;
    }
}
