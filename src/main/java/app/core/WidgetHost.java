/*
 * Manages the launcher's app widgets. It reads provider info, creates each view through the shared
 * LauncherAppWidgetHost, places it in the ScreenLayout, and tracks ids, views, packages and
 * visibility in collections guarded by widgetsLock. View work is wrapped in Runnable inner classes
 * and posted to a Handler bound to the constructing thread. computeWidgetSize may wait briefly on
 * sizeSemaphore for a re-created widget. Activity results from picking and configuring widgets
 * lead to addWidget. The constructor must run before the static members are used, because it sets
 * the static host, the instance and the cell sizes.
 */
package app.core;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.gartalin.techdemo.R;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The launcher's widget manager: adds, sizes, moves, shows and removes the app widget views in the
 * widget layout. Its numeric states below are never read.
 */
public final class WidgetHost
{
    // WidgetHost: STATE
    private final int stateIdle = 0;
    private final int stateBound = 1;
    private final int stateResizing = 2;
    private final int stateRemoved = 3;

    // #local instance
    public static LauncherAppWidgetHost appWidgetHost = null;
    /**
     * Set by the constructor to the latest WidgetHost. The add and refresh runnables report shown
     * widgets through it rather than through their own outer instance.
     */
    public static WidgetHost instance = null;

    // #local WidgetHost vars
    TouchEventHolder touchHolder;
    /**
     * Used as the widget id when a request-code-64 result arrives without data. While it is -1,
     * handleConfigure ignores such a result.
     */
    int pendingWidgetId = -1;
    int pendingRequestCode = 0;
    /**
     * Holds the data of the last request-code-2 result. A later code-1 result without data takes
     * its widget id from here.
     */
    Intent pendingIntent = null;
    final Object stateLock = new Object();
    /**
     * Starts with no permits. Each AddWidgetRunnable that actually adds a widget releases one, and
     * computeWidgetSize waits for that permit after re-creating a widget.
     */
    final Semaphore sizeSemaphore = new Semaphore(0);
    public final HideAllRunnable hideAllRunnable = new HideAllRunnable();
    public final RefreshRunnable refreshRunnable = new RefreshRunnable();

    // #global animator
    public final Handler handler = new Handler();
    /**
     * needsRefresh is set when a visible widget has a pending update or visibility changes, and
     * RefreshRunnable clears both flags. They are volatile so writes are seen across threads
     * without a lock.
     */
    public volatile boolean needsRefresh = true;
    public volatile boolean refreshing = false;

    // #back reference to our layout
    final ScreenLayout widgetContainer;

    /**
     * Pixel size of one grid cell, read from dimension resources by loadCellSize. The values are
     * static, so toCellSize and every runnable use whatever the latest load set.
     */
    public static int cellWidth;
    public static int cellHeight;

    /**
     * Pairs a touch event with flags so that, across the TouchRunnables sharing it, the event is
     * dispatched at most once and recycled once, with both checks done under stateLock.
     */
    final class TouchEventHolder
    {
        final MotionEvent event;
        boolean handled = false;
        boolean dispatched = false;

        TouchEventHolder(MotionEvent event)
        {
            this.event = event;
        }
    }

    final class HideAllRunnable implements Runnable
    {
        public final void run()
        {
            // The list is read without widgetsLock. The size is taken once, and an index that
            // disappears meanwhile is caught and skipped instead of ending the loop.
            final int n = WidgetHost.this.widgetIds.size();
            int i = -1;
            while (++i < n)
            {
                try
                {
                    final int widgetId = WidgetHost.this.widgetIds.get(i);
                    final WidgetTextureHost hostView = WidgetHost.this.getWidgetView(widgetId);
                    if (hostView != null)
                    {
                        hostView.setWidgetVisibility(false);
                    }
                }
                catch (final IndexOutOfBoundsException ignored)
                {
                }
            }
        }
    }

    final class RefreshRunnable implements Runnable
    {
        public final void run()
        {
            // The flags are cleared before the pass, so a widget that requests a refresh during
            // the pass leaves needsRefresh set for the next one.
            WidgetHost.this.needsRefresh = false;
            WidgetHost.this.refreshing = false;
            final int n = WidgetHost.this.getWidgetCount();
            int i = -1;
            while (++i < n)
            {
                // acquireVisibleView returns only widgets that have a pending update and are
                // marked visible, and it clears that mark. When renderIfNeeded returns true,
                // onWidgetShown marks the widget again and may request another refresh.
                final WidgetTextureHost hostView = WidgetHost.this.acquireVisibleView(i);
                if ((hostView != null) && (hostView.renderIfNeeded()))
                {
                    final int w_id = hostView.getAppWidgetId();
                    if (WidgetHost.instance != null) {
                        WidgetHost.instance.onWidgetShown(w_id);
                    }
                }
            }
        }
    }

    /**
     * A linear scan of widgetIds without widgetsLock; an index lost to a concurrent removal is
     * skipped. Each Integer element is unboxed, so == compares values.
     */
    final boolean hasWidgetId(final int pWidgetId)
    {
        final int n = WidgetHost.this.widgetIds.size();
        int i = -1;
        while (++i < n)
        {
            try
            {
                if (WidgetHost.this.widgetIds.get(i) == pWidgetId)
                {
                    return true;
                }
            }
            catch (final IndexOutOfBoundsException e)
            {
            }
        }
        return false;
    }

    /**
     * Dispatches a touch event to one widget view, invalidating the view if it consumed the event,
     * then recycles the event. The caller must not use the event after posting.
     */
    final class DispatchTouchRunnable implements Runnable
    {
        private WidgetHost host = WidgetHost.this;

        private MotionEvent event;
        private WidgetTextureHost widgetView;

        DispatchTouchRunnable(WidgetTextureHost hostView, MotionEvent m)
        {
            this.event = m;
            this.widgetView = hostView;
        }

        public final void run()
        {
            if (this.widgetView.dispatchTouchEvent(this.event))
            {
                this.widgetView.invalidate();
            }
            this.event.recycle();
        }
    }

    final class TouchRunnable implements Runnable
    {
        private WidgetHost host = WidgetHost.this;

        private TouchEventHolder holder;
        private WidgetTextureHost widgetView;
        private boolean skipDispatch;

        TouchRunnable(WidgetTextureHost hostView, TouchEventHolder h, boolean skipDispatch)
        {
            this.holder = h;
            this.widgetView = hostView;
            this.skipDispatch = skipDispatch;
        }

        public final void run()
        {
            synchronized (this.host.stateLock)
            {
                // Even with skipDispatch, the holder is marked dispatched and its event recycled,
                // so a skipped event is never delivered later by another runnable.
                if (!this.skipDispatch)
                {
                    if (!this.holder.dispatched)
                    {
                        if (this.widgetView.dispatchTouchEvent(this.holder.event)) {
                            this.widgetView.invalidate();
                        }
                    }
                }
                this.holder.dispatched = true;
                if (!this.holder.handled)
                {
                    this.holder.event.recycle();
                    this.holder.handled = true;
                }
            }
        }
    }

    final class AddWidgetRunnable implements Runnable
    {
        private WidgetHost host = WidgetHost.this;

        private int widgetId;
        private AppWidgetProviderInfo providerInfo;

        AddWidgetRunnable(int pWId, AppWidgetProviderInfo pInfo)
        {
            this.widgetId = pWId;
            this.providerInfo = pInfo;
        }

        public final void run()
        {
            // An id that is already tracked is left alone, so a repeated post cannot add a second
            // view. No permit is released in that case, so a waiting computeWidgetSize times out.
            if (!this.host.hasWidgetId(this.widgetId))
            {
                // compute
                int[] cellSize = WidgetHost.toCellSize(WidgetHost.getMinSizeCells(this.providerInfo));
                // The provider's minimum pixels become cells using the smaller cell side, then
                // become pixels per axis. For example, with cells 80x100 and a minimum of 150x150:
                // the unit is 80, giving 2x2 cells and 160x200 pixels.
                int[] sz = { cellSize[0] * WidgetHost.cellWidth, cellSize[1] * WidgetHost.cellHeight };

                // create
                final WidgetTextureHost hostView = (WidgetTextureHost) WidgetHost.appWidgetHost.createView(this.host.context, this.widgetId, this.providerInfo);
                hostView.setCellSize(cellSize);
                hostView.renderTexture(sz[0], sz[1], this.widgetId, this.providerInfo.label);

                // add to our widgets
                final String packageName = this.providerInfo.provider.getPackageName();
                // The view, package and id are recorded together under widgetsLock, so locked
                // readers never see an id without its view.
                synchronized (this.host.widgetsLock)
                {
                    this.host.widgetViews.put(this.widgetId, hostView);
                    this.host.widgetPackages.put(this.widgetId, packageName);
                    this.host.widgetIds.add(this.widgetId);
                }
                hostView.setAppWidget();

                // attach to the layout, centered
                final ScreenLayout container = this.host.widgetContainer;
                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                params.setMargins(0, 0, 0, 0);
                hostView.setLayoutParams(params);
                hostView.layout(0, 0, sz[0], sz[1]);
                hostView.setId(this.widgetId);
                container.addView(hostView);
                // The holder keeps the bounds that MoveWidgetRunnable changes later. It is stored
                // in the container's map under the widget id.
                final LayoutHolder holder = new LayoutHolder(container, hostView);
                holder.setBounds(0, 0, hostView.width + 0, hostView.height + 0);
                holder.apply();
                container.widgets.put(this.widgetId, holder);
                holder.layoutParams = params;
                container.invalidate();
                // Raises the overlay view back above the newly added widget.
                this.host.context.overlayView.bringToFront();

                // apply visibility
                if (hostView.renderIfNeeded())
                {
                    final int w_id = hostView.getAppWidgetId();
                    if (WidgetHost.instance != null) {
                        WidgetHost.instance.onWidgetShown(w_id);
                    }
                }

                // show widget
                this.host.handler.post(new ShowWidgetRunnable(this.host, hostView));

                // done
                this.host.sizeSemaphore.release();
            }
        }
    }

    final class ResizeRunnable implements Runnable
    {
        private WidgetHost host = WidgetHost.this;

        private int widgetId;
        private int width;
        private int height;
        private int left;
        private int top;

        ResizeRunnable(int pWId, int width, int height, int left, int top)
        {
            this.widgetId = pWId;
            this.width = width;
            this.height = height;
            this.left = left;
            this.top = top;
        }

        public final void run()
        {
            // The view is read without widgetsLock. A non-transparent widget is shifted by the
            // summed entries of WidgetTextureHost.zeroRect(). MoveWidgetRunnable then runs inline,
            // not posted, to clamp the position and apply it.
            final WidgetTextureHost hostView = this.host.widgetViews.get(this.widgetId);
            if (hostView != null)
            {
                // our cell size
                hostView.setCellSize(new int[] { this.width, this.height });

                // do we have padding?
                final int[] padding = WidgetTextureHost.zeroRect();
                if (!hostView.isTransparent())
                {
                    this.left += (padding[0] + (padding[2]));
                    this.top += (padding[1] + (padding[3]));
                }

                // update relative layout
                new MoveWidgetRunnable(this.host, this.left, this.top, hostView).run();
            }
        }
    }

    /**
     * Called again before each add and each size computation, so later widgets use the current
     * dimension values.
     */
    private void loadCellSize()
    {
        WidgetHost.cellWidth = this.context.getResources().getDimensionPixelSize(R.dimen.vire_cell_width);
        WidgetHost.cellHeight = this.context.getResources().getDimensionPixelSize(R.dimen.vire_cell_height);
    }

    final class VisibilityRunnable implements Runnable
    {
        private WidgetHost host = WidgetHost.this;
        private int[] visibleIds;

        VisibilityRunnable(int[] ids)
        {
            this.visibleIds = ids;
        }

        /**
         * Widgets missing from visibleIds are hidden first; a null array hides all of them. Then
         * every listed id that has a view is shown, and ids without one are ignored. A refresh is
         * requested at the end.
         */
        public final void run()
        {
            synchronized (this.host.widgetsLock)
            {
                final int n = this.host.widgetIds.size();
                int i = -1;
                while (++i < n)
                {
                    try
                    {
                        final int widgetId = this.host.widgetIds.get(i);
                        boolean visible = false;
                        if (this.visibleIds != null)
                        {
                            int j = -1;
                            while (++j < this.visibleIds.length)
                            {
                                if (this.visibleIds[j] == widgetId)
                                {
                                    visible = true;
                                    break;
                                }
                            }
                        }
                        if (!visible)
                        {
                            final WidgetTextureHost hostView = this.host.getWidgetView(widgetId);
                            if (hostView != null)
                            {
                                hostView.setWidgetVisibility(false);
                            }
                        }
                    }
                    catch (final IndexOutOfBoundsException ignored)
                    {
                    }
                }

                if (this.visibleIds != null)
                {
                    int j = -1;
                    while (++j < this.visibleIds.length)
                    {
                        final WidgetTextureHost hostView = this.host.getWidgetView(this.visibleIds[j]);
                        if (hostView != null)
                        {
                            hostView.setWidgetVisibility(true);
                        }
                    }
                }
                this.host.needsRefresh = true;
            }
        }
    }

    // this variable is used on both ui and worker thread
    final Object widgetsLock = new Object();
    /**
     * The order of widgetIds is the index order used by RefreshRunnable and acquireVisibleView.
     * The sparse arrays are keyed by widget id.
     */
    final ArrayList<Integer> widgetIds = new ArrayList<>();
    final SparseArray<WidgetTextureHost> widgetViews = new SparseArray<>();
    final SparseArray<String> widgetPackages = new SparseArray<>();
    /**
     * Set by onWidgetShown and cleared by acquireVisibleView; an id with no entry reads as false.
     */
    final SparseBooleanArray widgetVisible = new SparseBooleanArray();

    public WidgetHost(AppHost pContext, ScreenLayout pWidgetContainer, boolean hostHasChanged)
    {
        // create appWidgetHost
        WidgetHost.appWidgetHost = new LauncherAppWidgetHost(pContext, 6969);

        this.context = pContext;

        // clean old host
        if (hostHasChanged && (WidgetHost.appWidgetHost != null))
        {
            // When hostHasChanged, deleteHost drops every widget id bound to this host id before
            // listening starts.
            WidgetHost.appWidgetHost.deleteHost();
        }
        // the providers' updates reach the views from here on
        WidgetHost.appWidgetHost.startListening();

        // embedded ui layout
        this.widgetContainer = pWidgetContainer;

        // static ref
        WidgetHost.instance = this;

        // load cell size
        this.loadCellSize();
    }

    final AppHost context;

    /**
     * Returns the view at list index i only when its update is pending and it is marked visible.
     * The mark is cleared, so the same widget is not returned again until onWidgetShown sets it.
     * In every other case, including an index past the end, it returns null.
     */
    final WidgetTextureHost acquireVisibleView(int i)
    {
        WidgetTextureHost hostView = null;
        synchronized (this.widgetsLock)
        {
            if (i < this.widgetIds.size())
            {
                final int widgetId = this.widgetIds.get(i);
                hostView = this.widgetViews.get(widgetId);
                if (hostView != null)
                {
                    if (hostView.isUpdatePending())
                    {
                        if (this.widgetVisible.get(widgetId))
                        {
                            this.widgetVisible.put(widgetId, false);
                        }
                        else {
                            hostView = null;
                        }
                    }
                    else {
                        hostView = null;
                    }
                }
            }
        }
        return hostView;
    }

    final int getWidgetCount()
    {
        synchronized (this.widgetsLock)
        {
            return this.widgetIds.size();
        }
    }

    final WidgetTextureHost getWidgetView(int pWId)
    {
        synchronized (this.widgetsLock)
        {
            return this.widgetViews.get(pWId);
        }
    }

    /**
     * Marks the view removed and finishes its frame under the lock. When asked, it also frees the
     * id with the system host. The view's removal is then posted to the handler. This method
     * itself takes nothing out of widgetIds.
     */
    public final void removeWidget(final int pWId, boolean deleteFromHost)
    {
        synchronized (this.widgetsLock)
        {
            if (this.widgetViews.get(pWId) != null)
            {
                final WidgetTextureHost hostView = this.widgetViews.get(pWId);
                if (hostView != null)
                {
                    hostView.setRemoved();
                    hostView.onFrameDone();
                }
            }
        }
        if (deleteFromHost && (WidgetHost.appWidgetHost != null)) {
            WidgetHost.appWidgetHost.deleteAppWidgetId(pWId);
        }
        this.handler.post(new ViewRemovalTask(this, pWId));
    }

    /**
     * Returns the provider's minimum size in pixels, not cells. Without provider info it returns
     * 0x1.
     */
    protected static int[] getMinSizeCells(AppWidgetProviderInfo info)
    {
        int[] ret = new int[2];
        if (info != null)
        {
            ret[0] = info.minWidth;
            ret[1] = info.minHeight;
        }
        else
        {
            ret[0] = 0;
            ret[1] = 1;
        }
        return ret;
    }

    /**
     * Rounds each pixel length up to whole cells, using the smaller cell side for both axes. For
     * example, with cells 80x100, a size of 170x90 gives 3x2. If the cell size is 0, a positive
     * length becomes Integer.MAX_VALUE and a zero length becomes 0.
     */
    public static int[] toCellSize(int[] pSize)
    {
        final int[] ret = new int[2];
        final int unit = Math.min(WidgetHost.cellWidth, WidgetHost.cellHeight);
        final int cellX = (int) Math.ceil(pSize[0] / (float) unit);
        final int cellY = (int) Math.ceil(pSize[1] / (float) unit);
        ret[0] = cellX;
        ret[1] = cellY;
        return ret;
    }

    /**
     * When the provider has a configure activity, starts it with request code 1. Otherwise goes
     * straight to the code-1 result path with the same data, which adds the widget. An id of -1,
     * or an id without provider info, is ignored.
     */
    final void handleConfigure(Intent data)
    {
        final int id = data.getIntExtra("appWidgetId", -1);
        if (id != -1)
        {
            AppWidgetProviderInfo info = null;
            final AppWidgetManager wman = AppWidgetManager.getInstance(this.context);
            if (wman != null) {
                info = wman.getAppWidgetInfo(id);
            }
            if (info != null)
            {
                if (info.configure != null)
                {
                    final Intent intent = new Intent("android.appwidget.action.APPWIDGET_CONFIGURE");
                    intent.setComponent(info.configure);
                    intent.putExtra("appWidgetId", id);
                    this.context.startActivityForResult(intent, 1);
                }
                else
                {
                    this.onActivityResult(1, Activity.RESULT_OK, data);
                }
            }
        }
    }

    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            // Only the low 8 bits select the case, so codes with extra high bits still match; for
            // example, 0x140 is handled as 64.
            switch (requestCode & 0xFF)
            {
                case 1:
                {
                    // A configure activity may answer with no data; the id then comes from the
                    // picked widget's result in pendingIntent.
                    final Intent result = (data != null) ? data : this.pendingIntent;
                    final Bundle extras = (result != null) ? result.getExtras() : null;
                    final int appWidgetId = (extras != null) ? extras.getInt("appWidgetId", -1) : -1;
                    if (appWidgetId != -1)
                    {
                        this.addWidget(appWidgetId);
                    }
                    break;
                }

                case 2:
                {
                    // The picked widget is not added here. Its result is kept and an event is
                    // sent, so that a later code-1 result without data can add it.
                    this.pendingRequestCode = requestCode;
                    this.pendingIntent = data;
                    EventBus.sendTextEvent("lua.system_widget_added", 0, "");
                    break;
                }
                case 64:
                {
                    // Without data, the pending widget id is wrapped in a fresh intent so
                    // handleConfigure can still find it.
                    Intent gData = data;
                    if (data == null)
                    {
                        gData = new Intent();
                        gData.putExtra("appWidgetId", this.pendingWidgetId);
                    }
                    this.handleConfigure(gData);
                    break;
                }
            }
            return;
        }
        // For these request codes, a cancelled result that names a widget id frees that id with
        // the system host. Other non-OK results change nothing.
        if (((requestCode & 0xFF) == 2) || ((requestCode & 0xFF) == 1) || ((requestCode & 0xFF) == 64))
        {
            if (resultCode == Activity.RESULT_CANCELED)
            {
                if (data != null)
                {
                    final int appWidgetId = data.getIntExtra("appWidgetId", -1);
                    if (appWidgetId != -1) {
                        WidgetHost.appWidgetHost.deleteAppWidgetId(appWidgetId);
                    }
                }
            }
        }
    }

    /**
     * -1 is rejected and -2 is reported as added without doing anything. A real id is added only
     * when the system has provider info for it. The add is posted, so true means queued, not yet
     * placed.
     */
    public final boolean addWidget(int pWId)
    {
        // reject invalid id, accept placeholder id
        if (pWId == -1) {
            return false;
        }
        if (pWId == -2) {
            return true;
        }

        // find widget
        AppWidgetProviderInfo info = null;
        final AppWidgetManager wman = AppWidgetManager.getInstance(this.context);
        if (wman != null) {
            info = wman.getAppWidgetInfo(pWId);
        }

        // add on success
        if (info != null)
        {
            this.loadCellSize();

            final AddWidgetRunnable rAW = new AddWidgetRunnable(pWId, info);

            this.handler.post(rAW);

            return true;
        }

        // failed
        return false;
    }

    /**
     * Marks the widget visible for acquireVisibleView and requests a refresh if its update is
     * already pending; -1 is ignored.
     */
    public final void onWidgetShown(int pWId)
    {
        if (pWId != -1)
        {
            synchronized (this.widgetsLock)
            {
                this.widgetVisible.put(pWId, true);
                final WidgetTextureHost hostView = this.widgetViews.get(pWId);
                if (hostView != null) {
                    if (hostView.isUpdatePending()) {
                        this.needsRefresh = true;
                    }
                }
            }
        }
    }

    public final WidgetTextureHost findWidgetView(int pWId)
    {
        synchronized (this.widgetsLock)
        {
            return this.widgetViews.get(pWId);
        }
    }

    /**
     * Returns five ints: cell width, cell height, pixel width, pixel height and resize flags (bit
     * 1 horizontal, bit 2 vertical). Returns null when no provider info is found. Provider info
     * comes from the existing view if there is one, otherwise from the system.
     */
    public final int[] computeWidgetSize(AppHost host, int widgetId, int width, int height, float ratio)
    {
        this.loadCellSize();

        // get bounds
        final WidgetTextureHost existingWidget = this.findWidgetView(widgetId);
        AppWidgetProviderInfo providerInfo = null;
        if (existingWidget != null)
        {
            providerInfo = existingWidget.getAppWidgetInfo();
        }
        else
        {
            final AppWidgetManager awm = AppWidgetManager.getInstance(host);
            if (awm != null) {
                providerInfo = awm.getAppWidgetInfo(widgetId);
            }
        }

        // failed to retrieve provider data
        if (providerInfo == null) {
            return null;
        }

        // fill new bounds with at least min size and keep aspect ratio
        final int[] retBounds = new int[5];

        // widgets that cannot be resized get their minimum size
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) && (providerInfo.resizeMode == AppWidgetProviderInfo.RESIZE_NONE))
        {
            // A widget that cannot resize gets its minimum size in cells, with flags 0. A pixel
            // size that comes within one cell of the display edge snaps to the full display: with
            // cell 80 and display width 1080, 1040 becomes 1080 because 1040+79>=1080.
            int[] minSize = WidgetHost.getMinSizeCells(providerInfo);
            final int[] cSize = WidgetHost.toCellSize(minSize);
            final int[] sz = { cSize[0] * WidgetHost.cellWidth, cSize[1] * WidgetHost.cellHeight };
            retBounds[0] = cSize[0];
            retBounds[1] = cSize[1];
            retBounds[4] = 0;

            // size limit screen
            Point dSize = new Point();
            WeatherManager.CityResult.getDisplaySize(host, dSize);
            if (sz[0] + (WidgetHost.cellWidth - 1) >= dSize.x)
            {
                sz[0] = dSize.x;
            }
            if (sz[1] + (WidgetHost.cellHeight - 1) >= dSize.y)
            {
                sz[1] = dSize.y;
            }

            if (existingWidget != null)
            {
                // if the size has changed
                final int[] oldSize = { existingWidget.width, existingWidget.height };
                // If the size differs from the existing view, the widget is removed and re-added.
                // Permits are drained first so only the new add can release one. The wait is
                // capped at 200 ms, so the caller may continue before the view exists.
                if ((oldSize[0] != sz[0]) || (oldSize[1] != sz[1]))
                {
                    // re-create the widget and wait briefly for it
                    removeWidget(widgetId, false);
                    final AddWidgetRunnable rAW = new AddWidgetRunnable(widgetId, providerInfo);
                    sizeSemaphore.drainPermits();
                    handler.post(rAW);
                    try { sizeSemaphore.tryAcquire(200, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) { }
                }
            }

            // set final bounds
            retBounds[2] = sz[0];
            retBounds[3] = sz[1];
        }
        else
        {
            retBounds[0] = width;
            retBounds[1] = height;
            // cell count for the requested size
            final int[] cellSize = new int[2];
            // One cell is added before dividing, so an exact multiple still gains a cell. With
            // cell width 80, a width of 160 gives 3 cells and 150 gives 2.
            cellSize[0] = (retBounds[0] + WidgetHost.cellWidth) / WidgetHost.cellWidth;
            cellSize[1] = (retBounds[1] + WidgetHost.cellHeight) / WidgetHost.cellHeight;
            retBounds[0] = cellSize[0];
            retBounds[1] = cellSize[1];
            int[] sz = { cellSize[0] * WidgetHost.cellWidth, cellSize[1] * WidgetHost.cellHeight };

            // minimum size, lowered to the minimum resize size where resizing is allowed
            int[] minSize;
            // From Ice Cream Sandwich on, the minimum is lowered to minResizeWidth or
            // minResizeHeight on each axis the provider allows to resize.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                minSize = WidgetHost.getMinSizeCells(providerInfo);
                if (providerInfo != null)
                {
                    if (((providerInfo.resizeMode & 1) == 1) && (providerInfo.minResizeWidth < minSize[0]))
                    {
                        minSize[0] = providerInfo.minResizeWidth;
                    }

                    if (((providerInfo.resizeMode & 2) == 2) && (providerInfo.minResizeHeight < minSize[1]))
                    {
                        minSize[1] = providerInfo.minResizeHeight;
                    }
                }
                else
                {
                    minSize[0] = Integer.MAX_VALUE;
                    minSize[1] = Integer.MAX_VALUE;
                }
            } else {
                minSize = WidgetHost.getMinSizeCells(providerInfo);
            }
            // Both resize flags start set; below, each is cleared for an axis that cannot resize.
            retBounds[4] = 3;

            // enforce minimum size (set bounds to minimal size)
            final int[] cMinSize = WidgetHost.toCellSize(minSize);
            // A pixel size below the minimum is raised to it, and the cell count is taken from
            // toCellSize. For example, with 80x80 cells and a 110 px minimum, an 80 px width
            // becomes 2 cells and 110 px.
            if (sz[0] < minSize[0])
            {
                // store min cell width
                retBounds[0] = cMinSize[0];

                // store min px size
                sz[0] = minSize[0];
            }
            if (sz[1] < minSize[1])
            {
                retBounds[1] = cMinSize[1];
                sz[1] = minSize[1];
            }

            // enforce horizontal/vertical resize (enable only horizontal/vertical if needed)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            {
                // resize_horizontal is off ?
                if ((providerInfo.resizeMode & 1) == 0)
                {
                    // An axis the provider cannot resize is pinned to its minimum cell count and
                    // loses its flag bit, while its pixel size stays as computed above.
                    retBounds[0] = cMinSize[0];
                    retBounds[4] &= ~1;
                }

                // resize_vertical is off ?
                if ((providerInfo.resizeMode & 2) == 0)
                {
                    retBounds[1] = cMinSize[1];
                    retBounds[4] &= ~2;
                }
            }
            else
            {
                // Before Honeycomb MR1 no resize mode is read, so both axes are fixed to their
                // minimum cells and the flags are set to 0.
                retBounds[0] = cMinSize[0];
                retBounds[1] = cMinSize[1];
                retBounds[4] = 0;
            }

            // keep aspect ratio and size limit screen
            final Point displaySize = new Point();
            WeatherManager.CityResult.getDisplaySize(host, displaySize);
            // Only the width is compared with the display. When it reaches the edge, the height is
            // recomputed as width times ratio; for example, display width 1080 and ratio 0.5 give
            // 1080x540.
            if (sz[0] + (WidgetHost.cellWidth - 1) >= displaySize.x)
            {
                sz[0] = displaySize.x;
                sz[1] = (int) (sz[0] * ratio);
            }

            // set final bounds
            retBounds[2] = sz[0];
            retBounds[3] = sz[1];
        }

        return retBounds;
    }
}
