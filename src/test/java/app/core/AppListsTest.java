/*
 * Robolectric tests of how the app answers the engine's requests for app lists, draws widget text
 * and activity icons, and lists icon packs. Before each test, three fake activities and one widget
 * provider are registered with the shadow package and widget managers, and an AppHost activity is
 * started. After each test, that activity is paused, stopped and destroyed. Requests go in through
 * EventBus.dispatchEvent, and replies are read back from the lines EngineOutput recorded; entries
 * parses those lines as JSON. The rendering tests build a WidgetRenderer directly over the running
 * engine.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.text.Layout;
import android.text.StaticLayout;
import android.preference.PreferenceManager;

import com.gartalin.engine.VireViewInterface;
import com.gartalin.techdemo.R;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.annotation.GraphicsMode;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Native graphics mode makes bitmaps and text layout produce real pixels and widths, which the
 * pixel counts, line counts and measurements below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppListsTest {
    /**
     * A launcher app, an app answering only the create-shortcut action, and a package with only
     * the icon-pack action, each given one activity by install.
     */
    private static final String NOTES = "com.example.notes", SKETCH = "com.example.sketch", PACK = "com.example.pack";
    /**
     * Prefix of every app-list reply line; its 42 matches the number passed with each request in
     * the list test.
     */
    private static final String QUEUE = "sendEvent lua.queue_apps 42 ";
    // Size 64, icon bounds touching the edges (so the package and icon pack path is taken).
    private static final int[] ICON = {0, 64, 64, 0, 0, 64, 64};
    private ActivityController<AppHost> controller;

    @Before
    public void start() throws Exception {
        // Cleared before anything is installed or started, so later searches see only this test's
        // output.
        EngineOutput.clear();
        // Only NOTES gets the launcher category, which decides which of the three shows up among
        // ALL_APPS.
        install(NOTES, ".Main", "Notes", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        install(SKETCH, ".NewSketch", "Sketch", Intent.ACTION_CREATE_SHORTCUT, null);
        install(PACK, ".Theme", "Pack", "com.gau.go.launcherex.theme", null);
        AppWidgetProviderInfo clock = new AppWidgetProviderInfo();
        // The widget provider belongs to NOTES, and its label "Clock" is what the APP_WIDGETS
        // entry reports.
        clock.provider = new ComponentName(NOTES, NOTES + ".Clock");
        clock.label = "Clock";
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).addInstalledProvider(clock);
        // setup drives the activity through create, start and resume, so the host and its modules
        // run before any test body.
        controller = Robolectric.buildActivity(AppHost.class).setup();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    private static void install(String pkg, String cls, String label, String action, String category) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName name = new ComponentName(pkg, pkg + cls);
        ActivityInfo activity = pm.addActivityIfNotPresent(name);
        // The label set here is what appears after "=" in each reply entry.
        activity.nonLocalizedLabel = label;
        activity.taskAffinity = pkg;
        IntentFilter filter = new IntentFilter(action);
        // A null category leaves the filter with only the action, as for SKETCH and PACK.
        if (category != null)
            filter.addCategory(category);
        pm.addIntentFilterForActivity(name, filter);
    }

    /**
     * A TreeSet sorts the entries and collapses duplicates, so the two APP_WIDGETS replies yield
     * one entry and the toString comparisons are stable.
     */
    private static Set<String> entries(String list) throws Exception {
        Set<String> found = new TreeSet<String>();
        for (String line : EngineOutput.find(QUEUE)) {
            // Everything after the prefix is one JSON object naming the list and its apps.
            JSONObject json = new JSONObject(line.substring(QUEUE.length()));
            if (!json.getString("list").equals(list))
                continue;
            JSONArray apps = json.getJSONArray("apps");
            // Each reply's count field must equal the length of its apps array.
            assertEquals(apps.length(), json.getInt("count"));
            for (int i = 0; i < apps.length(); i++)
                found.add(apps.getJSONObject(i).getString("package") + "/" + apps.getJSONObject(i).getString("name")
                        + "=" + apps.getJSONObject(i).getString("label"));
        }
        return found;
    }

    @Test
    public void engineRequestListsInstalledAppsWidgetsAndShortcutsByType() throws Exception {
        // This request is malformed JSON; the test expects it to produce no list at all.
        EventBus.dispatchEvent("java.application_manager", 42, "{application_type".getBytes());
        for (int type : new int[] {0, 7, 8})
            EventBus.dispatchEvent("java.application_manager", 42, ("{\"application_type\":" + type + "}").getBytes());
        // Replies arrive asynchronously, so this polls up to 200 times at 50 ms, at most 10 s,
        // until six reply lines exist.
        for (int i = 0; i < 200 && EngineOutput.find(QUEUE).size() < 6; i++)
            Thread.sleep(50);
        // A further wait lets any late extra reply, such as one for the malformed request, arrive
        // before the exact count is checked.
        Thread.sleep(200);

        // Type 0 lists all three, 7 the widgets and shortcuts, 8 the shortcuts: 6 lists, none for the bad request.
        assertEquals(6, EngineOutput.find(QUEUE).size());
        // Only the type 0 request asks for ALL_APPS, while types 0 and 7 both ask for APP_WIDGETS.
        assertEquals(1, EngineOutput.find(QUEUE + "{\"list\":\"ALL_APPS\"").size());
        assertEquals(2, EngineOutput.find(QUEUE + "{\"list\":\"APP_WIDGETS\"").size());
        Set<String> apps = entries("ALL_APPS");
        // NOTES and the test app's own launcher activity; SKETCH and PACK lack the launcher
        // category.
        assertEquals(2, apps.size());
        assertTrue(apps.toString(), apps.contains(NOTES + "/" + NOTES + ".Main=Notes"));
        // The host's label isn't set by this test, so only its package and class are matched.
        assertTrue(apps.toString(), apps.toString().contains("com.gartalin.techdemo/app.core.AppHost="));
        assertEquals("[" + NOTES + "/" + NOTES + ".Clock=Clock]", entries("APP_WIDGETS").toString());
        assertEquals("[" + SKETCH + "/" + SKETCH + ".NewSketch=Sketch]", entries("ACTIVITY_SHORTCUTS").toString());
    }

    @Test
    public void renderTextDrawsTextAtAskedSizeAndEllipsizesWhatDoesNotFit() throws Throwable {
        WidgetRenderer renderer = new WidgetRenderer(VireViewInterface.getEngine());
        // 200x40, 20 px lines, opaque text on nothing, 1 line, centred, ellipsizing.
        int[] params = {200, 40, 20, 0xff000000, 0, 1, 3, 0, 0, 1};
        Bitmap text = renderer.renderText("Hello", new int[0], params, 1f, 0f, "");
        // The text comes back as a single-channel alpha bitmap at exactly the asked 200×40.
        assertEquals(Bitmap.Config.ALPHA_8, text.getConfig());
        assertEquals(200, text.getWidth());
        assertEquals(40, text.getHeight());
        // Counting non-zero alpha pixels shows "Hello" was drawn without depending on exact glyph
        // pixels.
        int inked = 0;
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 200; x++)
                if (text.getPixel(x, y) != 0)
                    inked++;
        assertTrue(inked > 20);

        // The bitmap is ignored here; the text left in the renderer's textView shows what
        // ellipsizing produced.
        renderer.renderText("A text much too long to fit on one line of this label", new int[0], params, 1f, 0f, "");
        String shown = renderer.textView.getText().toString();
        assertTrue(shown, shown.endsWith("...") && shown.startsWith("A text"));

        // Under the same parameters, longer text must measure wider.
        assertTrue(renderer.measureText2("Hello there", new int[0], params, 1f, 0f, "")
                > renderer.measureText2("Hello", new int[0], params, 1f, 0f, ""));
    }

    @Test
    public void renderTextFitsSpacedTextAndDrawsEmptyTextWithAutomaticLineCount() throws Throwable {
        final WidgetRenderer renderer = new WidgetRenderer(VireViewInterface.getEngine());
        // letter spacing 2: the ellipsized text with its spacers still fits on its one line
        int[] params = {200, 40, 20, 0xff000000, 0, 1, 3, 0, 2000, 1};
        renderer.renderText("A text much too long to fit on one line of this label", new int[0], params, 1f, 0f, "");
        CharSequence shown = renderer.textView.getText();
        assertTrue(shown.toString(), shown.toString().endsWith("..."));
        // Laying out the shown text again with the textView's own paint at 200 px proves the
        // ellipsized, spaced text takes one line.
        assertEquals(1, new StaticLayout(shown, renderer.textView.getPaint(), 200, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false).getLineCount());

        // line count 0 is taken from the text, which for empty text is no line
        final int[] auto = {200, 40, 20, 0xff000000, 0, 0, 3, 0, 0, 1};
        final Bitmap[] drawn = new Bitmap[1];
        // The empty-text render runs on a daemon thread joined for at most 10 s, so a hang leaves
        // drawn[0] null and fails the assertion instead of blocking the run.
        Thread render = new Thread(() -> {
            try {
                drawn[0] = renderer.renderText("", new int[0], auto, 1f, 0f, "");
            } catch (Throwable e) {
            }
        });
        render.setDaemon(true);
        render.start();
        render.join(10000);
        assertNotNull(drawn[0]);
    }

    @Test
    public void listIconPacksAnswersTheInstalledPacks() throws Throwable {
        IconPackModule module = (IconPackModule) ModuleRegistry.findModule("IconPackModule");
        JSONArray packs = new JSONObject(module.listIconPacks()).getJSONArray("iconpacks");
        // Only PACK is reported, being the one package whose activity was installed with the
        // icon-pack action.
        assertEquals(1, packs.length());
        assertEquals(PACK, packs.getJSONObject(0).getString("package"));
        assertEquals("Pack", packs.getJSONObject(0).getString("title"));
    }

    @Test
    public void activityIconComesAtAskedSizeFromTheIconPackWhereItMapsTheApp() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        // Makes PACK the active icon pack; commit writes synchronously, so the renderer built
        // below sees it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("__engine_config_restart__active_icon_pack", PACK).commit();
        final Resources app = context.getResources();
        // The pack's appfilter maps the notes app to its drawable "notes" (the app's one-colour placeholder).
        ShadowPackageManager.resources.put(PACK, new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                // Returns 1 for the appfilter XML, the app's own placeholder drawable for "notes",
                // and 0, Android's "not found", for anything else.
                return name.equals(PACK + ":xml/appfilter") ? 1 : name.equals(PACK + ":drawable/notes") ? R.drawable.external_storage : 0;
            }

            @Override
            public XmlResourceParser getXml(int id) {
                try {
                    final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    // An appfilter with one item mapping the NOTES main activity to the drawable
                    // "notes".
                    parser.setInput(new StringReader("<resources><item component=\"ComponentInfo{" + NOTES + "/" + NOTES
                            + ".Main}\" drawable=\"notes\"/></resources>"));
                    // The proxy forwards every call to a plain pull parser except close, which
                    // XmlResourceParser adds and XmlPullParser lacks, so forwarding it
                    // reflectively would fail.
                    return (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(),
                            new Class<?>[] {XmlResourceParser.class}, (proxy, method, args) -> method.getName().equals("close") ? null : method.invoke(parser, args));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        WidgetRenderer renderer = new WidgetRenderer(VireViewInterface.getEngine());

        Bitmap mapped = renderer.loadActivityIcon(ICON, NOTES, NOTES + ".Main", "");
        Bitmap unmapped = renderer.loadActivityIcon(ICON, SKETCH, SKETCH + ".NewSketch", "");
        assertEquals(64, mapped.getWidth());
        assertEquals(64, mapped.getHeight());
        // The centre pixel matches the one-colour placeholder, so the mapped icon came from the
        // pack.
        assertEquals(0xff3a6ea5, mapped.getPixel(32, 32));
        assertEquals(64, unmapped.getWidth());
        assertEquals(64, unmapped.getHeight());
        // SKETCH has no appfilter item, so its icon doesn't come from the placeholder.
        assertNotEquals(0xff3a6ea5, unmapped.getPixel(32, 32));
    }
}
