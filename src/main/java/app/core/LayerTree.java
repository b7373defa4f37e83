/*
 * Keeps a per-layer state map and a mode for a RenderThread parent and asks that parent for
 * frames. invalidateAll requests one frame for each key in layerStates unless dirty is set.
 * hasDirty asks the parent, once per key, whether a frame is scheduled. setMode invalidates only
 * when the mode actually changes, and with bit 0 set and button -1 it posts the widget host's
 * hide-all runnable on that host's handler.
 */
package app.core;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LayerTree {
    boolean dirty = false;
    public RenderThread parent = null;
    int mode = 0;
    ConcurrentHashMap<Integer,Boolean> layerStates = new ConcurrentHashMap<Integer, Boolean>();
    private String TAG = "VireRenderer";
    private int version = 1;
    Map<String, String> properties;
    public LayerTree(Map<String, String> properties) {
        this.properties = properties;
        this.parent = null;
        mode = 0;
    }
    public void invalidateAll()
    {
        // While dirty is set, no frame is requested at all.
        if(dirty)return;
        // One frame request per tracked layer
        // The cast calls AbstractMap.keySet(): ConcurrentHashMap.keySet() returns a KeySetView,
        // which Android has only from API 24, and this app runs from API 21.
        for (Object key : ((AbstractMap) layerStates).keySet()) {
            if (this.parent != null)
                this.parent.scheduleFrame();
        }
    }

    public boolean hasDirty(){
        boolean p = false;
        // The result is false when there is no parent, and also when layerStates is empty, because
        // the loop then never runs.
        if(parent != null) {
            for (Object key : ((AbstractMap) layerStates).keySet()) {
                p |= (this.parent.isFrameScheduled());
            }
            return p;
        }
        return false;
    }
    public static void releaseTextureSlots()
    {
        TextureManager.releaseInstanceSlots();
    }
    public void setMode(int mode,int button)
    {
        // The comparison runs before the assignment, so invalidation fires only on a real change:
        // for example, mode 3 followed by mode 3 requests nothing.
        if(this.mode != mode)invalidateAll();
        this.mode = mode;
        // Bit 0 is set for odd modes, so modes 1 and 3 both qualify, and nothing happens until
        // WidgetHost.instance exists.
        if((this.mode&1) == 1 && WidgetHost.instance != null)
        {
            if(button == -1) {
                WidgetHost instance = WidgetHost.instance;
                instance.handler.post(instance.hideAllRunnable);
            }
        }
    }

}
