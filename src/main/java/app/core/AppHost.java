package app.core;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.View;

import com.gartalin.engine.VireViewInterface;
import com.gartalin.techdemo.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The launcher activity: shows the engine's canvas over the layout of app widgets, and passes its
 * lifecycle on to the engine controller.
 */
public class AppHost extends Activity implements SurfaceHolder.Callback {
    // Canvas id of the activity's own engine view; widget service canvases start at 42.
    static final int CANVAS_ID = 0;

    public View overlayView;
    public View contentView;
    public boolean ignoreInsets = false;
    public WallpaperManager wallpaperManager;
    public final Map<String, String> settingsMap = new HashMap<String, String>();
    public boolean wallpaperConfig = false;
    // System UI visibility flags that UiVisibilityTask applies to the content view.
    int visibility = 0;
    public WidgetHost widgetHost = null;
    ScreenLayout widgetContainer;
    ActivityTracker engine;
    private final Rect insets = new Rect();

    // Prepares the calling thread for work that needs a Looper.
    public static void ensureReady() {
        if (Looper.myLooper() == null)
            Looper.prepare();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before initEngine, which hands currentActivity to the engine.
        ActivityTracker.currentActivity = this;
        // The engine library is loaded as VireViewInterface.onCreate does.
        String soName = "/data/data/" + getPackageName() + "/lib/libtechdemo.so";
        // A copy in the app's lib folder wins; otherwise the library is looked up by name on the
        // system library path.
        if (new File(soName).exists())
            System.load(soName);
        else
            System.loadLibrary("techdemo");
        wallpaperManager = WallpaperManager.getInstance(this);

        InsetsLayout root = new InsetsLayout(this, this);
        widgetContainer = new ScreenLayout(this);
        widgetHost = new WidgetHost(this, widgetContainer, false);
        overlayView = getLayoutInflater().inflate(R.layout.activity_main, widgetContainer, false);
        ((android.view.SurfaceView) overlayView).getHolder().addCallback(this);
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {
                return GestureDispatcher.onTouchEvent(CANVAS_ID, event);
            }
        });
        widgetContainer.addView(overlayView);
        root.addView(widgetContainer);
        contentView = root;
        setContentView(root);

        // The engine can outlive this activity while the widget service uses it. Only a new engine
        // is initialised, started and bound.
        engine = VireViewInterface.getEngine();
        if (engine == null) {
            engine = VireViewInterface.setEngine(new ActivityTracker(getApplicationContext(), getMainLooper()));
            try {
                engine.initEngine();
            } catch (Throwable e) {
                // A failed engine init fails the whole onCreate.
                throw new RuntimeException(e);
            }
            engine.ensureRunning();
            engine.bindContext(getApplicationContext());
        }
        // Runs on every create; with a kept engine it reuses holder 0 and only resets its config.
        engine.createRenderer(CANVAS_ID, "{}");
    }

    public void applyInsets(Rect r) {
        insets.set(r);
    }

    public void refreshLayout() {
        contentView.setPadding(insets.left, insets.top, insets.right, insets.bottom);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.Settings).setOnMenuItemClickListener(new SettingsLaunchListener(this, this, SettingsActivity.class));
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2: a widget picked, 64: its configuration asked for, 1: it is configured.
        if ((requestCode & 0xFF) == 1 || (requestCode & 0xFF) == 2 || (requestCode & 0xFF) == 64)
            widgetHost.onActivityResult(requestCode, resultCode, data);
        // 128: the backup file picked in FileBrowserActivity for a restore.
        if (requestCode == 128 && resultCode == RESULT_OK)
            VireProfileManager.restoreBackup((VireProfileManager) ModuleRegistry.findModule("VireProfileManager"),
                    new File(data.getStringExtra("file_path")));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The engine setting hidden_status_bar hides the status bar; the wallpaper shows behind
        // the engine's canvas while the wallpaper config is on.
        visibility = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("__engine_config__hidden_status_bar", false) ? View.SYSTEM_UI_FLAG_FULLSCREEN : 0;
        runOnUiThread(new UiVisibilityTask(this));
        runOnUiThread(new SetWindowFlagTask(this, this, wallpaperConfig));
        // Flag first, then refresh, so the engine resumes only if the screen is also on.
        engine.setResumed(true);
        engine.refresh();
    }

    @Override
    protected void onPause() {
        // The engine pauses before the activity's own pause runs.
        engine.setResumed(false);
        engine.refresh();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        WidgetHost.appWidgetHost.stopListening();
        // A newer instance may already have taken the field, and it must not be cleared then.
        if (ActivityTracker.currentActivity == this)
            ActivityTracker.currentActivity = null;
        // While the widget service uses the engine, its own last stop takes it down.
        if (!engine.serviceHolds) {
            try {
                engine.shutdown();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Cleared so the next onCreate builds and initialises a new engine.
            VireViewInterface.setEngine(null);
        }
        super.onDestroy();
    }

    // The engine's calls for the app widgets it shows; this activity is the AppHost of passMethods.

    public boolean addWidget(int id) {
        return widgetHost.addWidget(id);
    }

    // The widget picked last goes on to its configuration once the engine, told by
    // lua.system_widget_added, asks for it.
    public void addPickedWidget() {
        // Reuses the configure path by feeding it request code 64 with the intent kept from the
        // pick.
        widgetHost.onActivityResult(64, RESULT_OK, widgetHost.pendingIntent);
    }

    public void removeWidget(int id) {
        widgetHost.removeWidget(id, true);
    }

    public int[] computeWidgetSize(int id, int width, int height, float ratio) {
        return widgetHost.computeWidgetSize(this, id, width, height, ratio);
    }

    // Sizes in pixels and cells as computeWidgetSize gave them; left and top place the widget.
    public void resizeWidget(int id, int cellWidth, int cellHeight, int left, int top, int width, int height) {
        WidgetTextureHost view = widgetHost.findWidgetView(id);
        if (view != null)
            view.applySize(width, height);
        // The view takes the new size at once; the layout change runs on the widget host's
        // handler.
        widgetHost.handler.post(widgetHost.new ResizeRunnable(id, cellWidth, cellHeight, left, top));
    }

    // Moves the widget to left, top and clicks what lies under x, y.
    public void moveWidget(int id, int left, int top, int x, int y) {
        runOnUiThread(new ViewAttachTask(this, id, left, top, x, y));
    }

    public void showWidgets(int[] ids) {
        widgetHost.handler.post(widgetHost.new VisibilityRunnable(ids));
    }

    // The engine took the widget's texture, so the next change of the widget is uploaded.
    public void widgetTextureDone(int id) {
        WidgetTextureHost view = widgetHost.findWidgetView(id);
        if (view != null)
            view.clearTextureReady();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The holder is handed over on every size change; surfaceChanged always follows
        // surfaceCreated, which does nothing.
        VireViewInterface.setWidgetSurfaceHolder(CANVAS_ID, holder, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Flushes the canvas before its surface goes away.
        ItemHolder item = engine.items.get(CANVAS_ID);
        if (item != null && item.renderer != null)
            item.renderer.flush();
    }
}
