package app.core;

/**
 * Captures a widget id, its new left and top and a click point so the move and click can run later.
 */
final class ViewAttachTask implements Runnable {
    private AppHost host;
    private int id = 0;
    private int left = 0;
    private int top = 0;
    private int clickX = 0;
    private int clickY = 0;
    ViewAttachTask(AppHost host, int viewId,int left,int top,int clickX,int clickY) {
        this.host = host;
        this.id = viewId;
        this.left = left;
        this.top = top;
        this.clickX = clickX;
        this.clickY = clickY;
    }

    @Override
    public final void run() {
        // Does nothing if the widget host is gone by the time this runs.
        if(host.widgetHost == null)return;
        WidgetTextureHost widgetView = host.widgetHost.findWidgetView(this.id);
        if(widgetView != null) {
            WidgetHost instance = host.widgetHost;
            instance.handler.post(new MoveWidgetRunnable(instance,this.left,this.top,widgetView));
            // The move is only posted, so this click call runs before the widget has been moved.
            WeatherParser.Temperature.clickViewAt(widgetView,this.left,this.top,this.clickX,this.clickY);
        }
    }
}
