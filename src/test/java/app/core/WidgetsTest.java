/*
 * Exercises the main activity's widget flow: picking through the system picker, an optional
 * configure step, then adding, sizing, moving, clicking, hiding and removing, with renders
 * recorded in EngineOutput. start() replaces WidgetHost.appWidgetHost with a host that records
 * deleted ids in the deleted list instead of freeing them, so tests can check which ids were
 * released. provider() and pick() play the system's part through ShadowAppWidgetManager and
 * ShadowActivity, and refresh() runs the widget host's render pass on the main looper. Two tests
 * install a static TextureManager, which stop() clears.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.gartalin.engine.VireViewInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * App widgets from the app's start: a provider is installed through ShadowAppWidgetManager, and
 * the test acts as the system picker and configure activity, and as the engine calling the main
 * activity. Display 320x470 px, cells 80x100 px.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private ActivityController<AppHost> controller;
    /**
     * The activity behind controller, whose widgetHost and widgetContainer the tests inspect.
     */
    private AppHost host;
    // Ids the widget host was asked to delete.
    private final List<Integer> deleted = new ArrayList<Integer>();

    @Before
    public void start() {
        EngineOutput.clear();
        // Cleared so that listeners left by an earlier test's activity do not also receive events.
        EventBus.clearListeners();
        controller = Robolectric.buildActivity(AppHost.class).setup();
        host = controller.get();
        // Installed after setup(); deleteAppWidgetId only records the id, so every id the activity
        // frees shows up in deleted.
        WidgetHost.appWidgetHost = new LauncherAppWidgetHost(host, 6969) {
            @Override
            public void deleteAppWidgetId(int id) {
                deleted.add(id);
            }
        };
    }

    @After
    public void stop() {
        // The streamed-widget tests set this static instance; nulling it keeps later tests from
        // getting streamed views.
        TextureManager.instance = null;
        controller.pause().stop().destroy();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Renders what waits, as the engine's frames do.
    private void refresh() {
        // Posted to the widget host's handler instead of run directly, so it runs on that looper
        // as the engine's frame-driven refresh does.
        host.widgetHost.handler.post(host.widgetHost.refreshRunnable);
        idle();
    }

    // An installed provider of at least 150x90 px, resizable both ways.
    private AppWidgetProviderInfo provider(String label, ComponentName configure) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        // The class name is the label plus "Widget"; the render lines name the widget by its
        // label, e.g. "Clock".
        info.provider = new ComponentName(host, "app.core." + label + "Widget");
        info.label = label;
        // 150x90 px fits 2x2 cells of 80x100 px, so such a widget first renders at 160x200.
        info.minWidth = 150;
        info.minHeight = 90;
        info.resizeMode = AppWidgetProviderInfo.RESIZE_BOTH;
        info.configure = configure;
        shadowOf(AppWidgetManager.getInstance(host)).addInstalledProvider(info);
        return info;
    }

    private void bind(int id, AppWidgetProviderInfo info) {
        shadowOf(AppWidgetManager.getInstance(host)).bindAppWidgetId(id, info.provider);
    }

    // The engine asks for a pick; the picker binds the id (if picked) and answers.
    private void pick(int id, AppWidgetProviderInfo info, int result) {
        // The next id the host allocates will be id, which the picker intent has to carry.
        shadowOf(WidgetHost.appWidgetHost).setAppWidgetIdToAllocate(id);
        // Empty payload; 42 is the caller's event id.
        EventBus.dispatchEvent("vire.pick_widget", 42, new byte[0]);
        idle();
        ShadowActivity.IntentForResult picker = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, picker.intent.getAction());
        assertEquals(2, picker.requestCode);
        assertEquals(id, picker.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // Only an accepted pick binds the provider; a cancelled one leaves the id unbound, so info
        // may be null then.
        if (result == Activity.RESULT_OK)
            bind(id, info);
        // The reply carries the id in EXTRA_APPWIDGET_ID, as the system picker's does.
        shadowOf(host).receiveResult(picker.intent, result, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        idle();
    }

    @Test
    public void pickAddsWidgetWithOrWithoutConfigureAndCancelFreesId() {
        pick(7, provider("Clock", null), Activity.RESULT_OK);
        // The added event goes out once the pick is answered, before addPickedWidget is called.
        assertNotNull(EngineOutput.last("sendEvent lua.system_widget_added 0"));
        // Without a configure activity, addPickedWidget adds the widget for the picked id at once.
        host.addPickedWidget();
        idle();
        assertNotNull(host.widgetContainer.widgets.get(7));

        pick(8, provider("Notes", new ComponentName(host, "app.core.NotesConfigure")), Activity.RESULT_OK);
        host.addPickedWidget();
        // With a configure activity, the host starts it instead and adds the widget only on its OK
        // result.
        ShadowActivity.IntentForResult configure = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, configure.intent.getAction());
        assertEquals("app.core.NotesConfigure", configure.intent.getComponent().getClassName());
        assertNull(host.widgetContainer.widgets.get(8));
        shadowOf(host).receiveResult(configure.intent, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8));
        idle();
        assertNotNull(host.widgetContainer.widgets.get(8));
        // a configure activity that answers OK without a data intent
        pick(10, provider("Memo", new ComponentName(host, "app.core.MemoConfigure")), Activity.RESULT_OK);
        host.addPickedWidget();
        // A null data intent still lets the pending id through.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        assertNotNull(host.widgetContainer.widgets.get(10));

        // Cancelling frees the allocated id through deleteAppWidgetId and adds nothing.
        pick(9, null, Activity.RESULT_CANCELED);
        assertEquals(Arrays.asList(9), deleted);
        assertNull(host.widgetContainer.widgets.get(9));
    }

    @Test
    public void engineAddsSizesMovesClicksHidesAndRemovesWidget() {
        bind(5, provider("Clock", null));
        assertTrue(host.addWidget(5));
        idle();
        WidgetTextureHost view = host.widgetHost.findWidgetView(5);
        assertSame(host.widgetContainer, view.getParent());
        refresh();
        // Two renders at 2x2 cells (160x200 px) are expected by this point.
        assertEquals(2, EngineOutput.find("widgetTextureFromBMP Clock 160x200").size());

        // 400x150 asked: 6x2 cells, 480 px wide, which the display cuts to 320 (height by ratio)
        int[] size = host.computeWidgetSize(5, 400, 150, 0.5f);
        // The array holds columns, rows, width and height in px, then a resize flag value that the
        // fixed provider below gets as 0.
        assertEquals(Arrays.toString(new int[] {6, 2, 320, 160, 3}), Arrays.toString(size));
        // a provider that cannot be resized gets its minimum, 2x2 cells, and no resize flags
        AppWidgetProviderInfo fixed = provider("Fixed", null);
        // resizeMode 0 turns off resizing for this provider only, bound under its own id 11.
        fixed.resizeMode = 0;
        bind(11, fixed);
        assertEquals(Arrays.toString(new int[] {2, 2, 160, 200, 0}), Arrays.toString(host.computeWidgetSize(11, 400, 150, 0.5f)));
        // Marks the first texture as taken before the resize; the two refreshes then render at the
        // new size.
        host.widgetTextureDone(5);
        host.resizeWidget(5, size[0], size[1], 0, 0, size[2], size[3]);
        idle();
        refresh();
        refresh();
        assertNotNull(EngineOutput.last("widgetTextureFromBMP Clock 320x160"));
        // The view sits at the top-left with the clipped size, 320x160.
        assertEquals(Arrays.asList(0, 0, 320, 160), Arrays.asList(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight()));

        final boolean[] clicked = {false};
        View button = new View(host);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked[0] = true;
            }
        });
        // A 100x100 clickable child at the view's top-left corner.
        view.addView(button, new FrameLayout.LayoutParams(100, 100));
        idle();
        // moved to 400 from the top, the bottom is kept on the display: 470 - 160
        host.moveWidget(5, 0, 400, 50, 450);
        idle();
        assertTrue(clicked[0]);
        // 400 + 160 would pass the 470 px display, so the top is pulled up to 310.
        assertEquals(310, view.getTop());

        // A change to the view still waits to be rendered.
        assertTrue(view.isUpdatePending());
        // The engine's layer mode change is expected to drop that pending update.
        VireViewInterface.getEngine().layers.setMode(1, -1);
        idle();
        assertFalse(view.isUpdatePending());

        // Removal detaches the view, drops it from both lookups and frees the id through the
        // recording host.
        host.removeWidget(5);
        idle();
        assertNull(view.getParent());
        assertNull(host.widgetContainer.widgets.get(5));
        assertNull(host.widgetHost.findWidgetView(5));
        assertEquals(Arrays.asList(5), deleted);
    }

    @Test
    public void streamedWidgetGetsEngineTextureSlotUntilRemoved() {
        bind(6, provider("Clock", null));
        // the engine has GL (which Robolectric lacks): its texture manager is in place
        TextureManager.instance = new TextureManager(VireViewInterface.getEngine().worker);
        host.addWidget(6);
        idle();
        assertTrue(host.widgetHost.findWidgetView(6) instanceof NativeWidgetView);
        // Slots are kept per widget id in the static slots map.
        TextureManager.TextureHolder slot = TextureManager.slots.get(6);
        assertNotNull(slot.surface);
        assertNotNull(EngineOutput.last("widgetTextureFromBMP Clock 160x200"));

        host.removeWidget(6);
        idle();
        // Removing the widget releases its slot's surface and leaves the map empty.
        assertNull(slot.surface);
        assertEquals(0, TextureManager.slots.size());
    }

    // Drawn before it has a texture slot, the streamed view draws nothing instead of failing.
    @Test
    public void streamedWidgetDrawnBeforeItsSlotDrawsNothing() {
        TextureManager.instance = new TextureManager(VireViewInterface.getEngine().worker);
        NativeWidgetView view = new NativeWidgetView(host);
        view.setWidgetVisibility(true);
        // No assertion: the test passes if drawing on a bare Canvas throws nothing.
        view.draw(new Canvas());
    }
}
