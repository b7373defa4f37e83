package app.core;

/**
 * Captures a view id and rectangle so the move and click can run later on another thread.
 */
final class ViewAttachTask implements Runnable {
    private AppHost host;
    private int id = 0;
    private int x = 0;
    private int y = 0;
    private int w = 0;
    private int h = 0;
    ViewAttachTask(AppHost host, int viewId,int x,int y,int w,int h) {
        this.host = host;
        this.id = viewId;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    @Override
    public final void run() {
        // Does nothing if the widget host is gone by the time this runs.
        if(host.widgetHost == null)return;
        WidgetTextureHost w = host.widgetHost.findWidgetView(this.id);
        if(w != null) {
            WidgetHost instance = host.widgetHost;
            instance.handler.post(new MoveWidgetRunnable(instance,this.x,this.y,w));
            // The move is only posted, so this click call runs before the widget has been moved.
            WeatherParser.Temperature.clickViewAt(w,this.x,this.y,this.w,this.h);
        }
    }
}
