/*
 * Removes one widget by id while holding the host's widgetsLock. If a view exists for the id, it
 * clears that view's children, detaches the matching holder from the screen layout and redraws it,
 * and drops the id from the host's per-id tables. The id is then removed from widgetIds.
 */
package app.core;

final class ViewRemovalTask implements Runnable {
    private WidgetHost host;
    private int viewId;
    ViewRemovalTask(WidgetHost host, int viewId) {
        this.host = host;
        this.viewId = viewId;
    }
    @Override
    public final void run() {
        // The lock keeps the views, holders and id tables consistent with one another while they
        // change.
        synchronized (host.widgetsLock) {
            WidgetTextureHost v = host.widgetViews.get(viewId);
            if(v != null) {
                v.removeAllViews();
                ScreenLayout layout = host.widgetContainer;
                LayoutHolder holder = layout.widgets.get(viewId);
                if (holder != null) {
                    layout.removeView(holder.view);
                    layout.widgets.remove(viewId);
                }
                layout.invalidate();
                host.widgetViews.delete(viewId);
                host.widgetPackages.delete(viewId);
                host.widgetVisible.delete(viewId);
            }
            // This runs even when no view was found, so a stale id still leaves the list.
            host.widgetIds.remove(Integer.valueOf(this.viewId));

            return;
        }
    }
}
