/*
 * Robolectric tests of how AppHost handles engine events for in-app billing, wallpaper commands,
 * parallax cropping and picture loading. Events go in through send, which dispatches JSON with the
 * number 42. Billing replies are read back from EngineOutput as JSON, and wallpaper commands from
 * the WallpaperManager shadow. Picture loads are controlled by pausing and idling the looper of
 * the AudioBridge module's handler.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import o.Ą;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWallpaperManager;

@RunWith(RobolectricTestRunner.class)
public class BillingWallpaperPicturesTest {
    private static final String BILLING = "vire.engine.in_app_billing";
    /**
     * Prefix of each billing reply line; its 42 matches the number send passes.
     */
    private static final String BILLING_OUT = "sendEvent vire.engine.in_app_billing_lua 42 ";
    private ActivityController<AppHost> controller;

    @Before
    public void setUp() {
        // Cleared before setup, so each test sees only its own billing replies.
        EngineOutput.clear();
        controller = Robolectric.buildActivity(AppHost.class).setup();
    }

    @After
    public void tearDown() {
        Ą.setPaid("premium", false);
        controller.pause().stop().destroy();
    }

    private static void send(String id, String json) {
        EventBus.dispatchEvent(id, 42, json.getBytes());
    }

    // The billing messages the engine got, oldest first.
    private static JSONObject billingOut(int index) throws Exception {
        List<String> lines = EngineOutput.find(BILLING_OUT);
        // A negative index counts from the newest line: -1 is the last reply, -2 the one before
        // it.
        return new JSONObject(lines.get(index < 0 ? lines.size() + index : index).substring(BILLING_OUT.length()));
    }

    @Test
    public void productsComeBackUnpaidAndPurchaseFails() throws Exception {
        // Only known product ids get an entry; "unknown" is left out of the reply.
        send(BILLING, "{\"operation\":\"register_products\",\"products\":[\"premium\",\"unknown\"]}");
        JSONObject products = billingOut(-1).getJSONObject("products");
        assertEquals("{\"price\":\"1.99\",\"title\":\"Premium\",\"description\":\"Unlocks all themes\",\"purchased\":false}",
                products.getJSONObject("premium").toString());
        assertFalse(products.has("unknown"));

        send(BILLING, "{\"operation\":\"purchase\",\"id\":\"premium\"}");
        // A purchase produces purchase_done followed by a refreshed product list, hence -2 and
        // then -1.
        JSONObject done = billingOut(-2);
        assertEquals("purchase_done", done.getString("operation"));
        assertFalse(done.getBoolean("ok"));
        assertEquals("premium", done.getString("id"));
        assertFalse(billingOut(-1).getJSONObject("products").getJSONObject("premium").getBoolean("purchased"));
    }

    @Test
    public void paidProductComesBackPurchased() throws Exception {
        Ą.setPaid("premium", true);
        send(BILLING, "{\"operation\":\"register_products\",\"products\":[\"premium\"]}");
        send(BILLING, "{\"operation\":\"purchase\",\"id\":\"premium\"}");
        assertTrue(billingOut(-2).getBoolean("ok"));
        assertTrue(billingOut(-1).getJSONObject("products").getJSONObject("premium").getBoolean("purchased"));
    }

    @Test
    public void wallpaperRelayReachesWallpaperManager() {
        // The relay's queue and event fields become extras of a wallpaper command.
        send("vire.wallpaper_event_relay", "{\"queue\":\"scene\",\"event\":\"tap\"}");
        ShadowWallpaperManager wallpaper = shadowOf(controller.get().wallpaperManager);
        ShadowWallpaperManager.WallpaperCommandRecord command = wallpaper.getWallpaperCommandRecords().get(0);
        assertEquals("com.gartalin.wallpaper_event_relay", command.action);
        Bundle extras = command.extras;
        assertEquals("scene", extras.getString("queue"));
        assertEquals("tap", extras.getString("event"));
    }

    // A screen more than twice as tall as wide: the band is the bitmap's full height, scaled to the screen's.
    @Test
    @Config(qualifiers = "w320dp-h720dp")
    public void parallaxCropFitsScreenTallerThanTwiceItsWidth() throws Throwable {
        Bitmap bitmap = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        // The screen is 720 high; scaling the bitmap's full 1000 height to it gives a factor of
        // 0.72, so its 2000 width becomes 1440.
        Bitmap cropped = WallpaperController.cropBitmap(controller.get(), bitmap, null, true);
        assertEquals("1440x720", cropped.getWidth() + "x" + cropped.getHeight());
    }

    private static String pictureUri() throws Exception {
        File file = new File(ActivityTracker.currentActivity.getCacheDir(), "picture.png");
        // A 64×48 PNG on disk, so a 32×16 texture later shows the picture was resized to the asked
        // size.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file);
        return "file://" + file.getAbsolutePath();
    }

    private static ShadowLooper loader() {
        // Picture loading runs on this looper, so idling it runs queued loads and pausing it holds
        // them.
        return shadowOf(((AudioBridge) ModuleRegistry.findModule("AudioBridge")).handler.getLooper());
    }

    @Test
    public void pictureReachesEngineAtAskedSize() throws Exception {
        send("vire.select_picture", "{\"id\":\"7\",\"uri\":\"" + pictureUri() + "\",\"width\":32,\"height\":16,\"fx\":true,\"fx_params\":\"blur\"}");
        loader().idle();
        // With fx true, the fx_params string is handed on to the effect step.
        assertEquals("applyFxToBitmap blur", EngineOutput.last("applyFxToBitmap"));
        assertEquals("bitmapToTexture 7 32x16", EngineOutput.last("bitmapToTexture"));
    }

    @Test
    public void emptyUriCancelsWaitingPicture() throws Exception {
        // Paused so the first request stays queued until the cancel has arrived.
        loader().pause();
        send("vire.select_picture", "{\"id\":\"7\",\"uri\":\"" + pictureUri() + "\",\"width\":32,\"height\":16}");
        // The same id with an empty uri cancels the waiting request.
        send("vire.select_picture", "{\"id\":\"7\",\"uri\":\"\",\"width\":0,\"height\":0}");
        loader().idle();
        // Neither request reached the texture step.
        assertTrue(EngineOutput.find("bitmapToTexture").isEmpty());
    }
}
