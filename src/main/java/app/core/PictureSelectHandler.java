/*
 * Turns a picture-selection action from the engine event bus into a load request. start registers
 * this object for the select-picture action and stop unregisters it, so stop must follow start.
 * Each action's bytes are parsed as JSON: the id goes into pictureId, and the other fields are
 * passed to the AudioBridge module's load. An action without an id is dropped, while a missing or
 * empty uri posts a cancel runnable to the current activity's UI thread.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

public final class PictureSelectHandler implements EngineModule, ActionCallback {
    /**
     * Id from the latest action; it is reset before each parse, so it stays empty when the id is
     * missing.
     */
    public String pictureId = "";
    private ActivityTracker bus;

    public PictureSelectHandler() {
    }

    @Override
    public final void start(ActivityTracker engine) {
        bus = engine;
        bus.addListener("vire.select_picture", this);
    }

    @Override
    public final void stop() {
        bus.removeListener("vire.select_picture", this);
        bus = null;
    }

    @Override
    public final void resume() {
    }

    @Override
    public final void pause() {
    }

    @Override
    public final void onAction(String actionId, EventPayload ev) {
        // Decodes the payload bytes with the platform default charset.
        String data = new String(ev.data);
        pictureId = "";

        try {
            JSONObject json = new JSONObject(data);
            pictureId = json.getString("id");
        } catch (JSONException e) {
            return;
        }

        String uri = "";
        int width = 0;
        int height = 0;
        int paletteSize = 0;
        boolean fxFlag = false;
        String fxParams = null;
        boolean cancel = false;

        // The data is parsed again. If uri, width or height is missing or of the wrong type, uri
        // is forced empty and the request is handled as a cancel.
        try {
            JSONObject json = new JSONObject(data);
            uri = json.getString("uri");
            width = json.getInt("width");
            height = json.getInt("height");
            paletteSize = json.optInt("palette_size", 0);

            // ---- FX fields ----
            fxFlag = json.optBoolean("fx", false);
            fxParams = json.optString("fx_params", null);

            // ---- cancel ----
            cancel = json.optBoolean("cancel", false);

        } catch (JSONException e) {
            // incomplete request is treated as a cancelled selection
            uri = "";
        }

        // Example: {"id":"a"} passes the first parse but fails on uri, so it takes this branch
        // with pictureId still "a".
        if (uri.equals("")) {
            AppHost activity = ActivityTracker.currentActivity;
            if (activity != null) {
                // If there is no current activity, the cancel is not delivered.
                activity.runOnUiThread(new CancelPictureRunnable(this));
            }
            return;
        }

        AudioBridge loader = (AudioBridge) ModuleRegistry.findModule("AudioBridge");
        loader.load(pictureId, uri, width, height, paletteSize, fxFlag, fxParams, cancel);
    }
}
