/*
 * Hosts an app widget view and renders it into a bitmap that VireJNI.widgetTextureFromBMP takes as
 * a texture. Child invalidations grow dirtyRect and set pendingDraw. renderIfNeeded, under lock,
 * snapshots and resets the damage, then either pushes a size change out or draws the view, uploads
 * the bitmap, sets textureReady and resets state to 0. state combines a low four-bit mode with
 * flag bits 65536 and 131072, and mode 5 from setRemoved ends rendering. applySize and updateSize
 * change the size, and renderTexture uploads the provider's preview drawable, or a bitmap from
 * renderToBitmap, at the current size.
 */
package app.core;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;

import com.gartalin.engine.VireJNI;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class WidgetTextureHost extends AppWidgetHostView {
    /**
     * Read only by decodeString.
     */
    private static final byte[] encodedClassBytes = new byte[]{2, (byte)88, (byte)149, (byte)6, (byte)21, (byte)254, (byte)22, (byte)5, (byte)2, (byte)3, (byte)210, (byte)61, (byte)20, (byte)7, (byte)14, (byte)249, (byte)17, (byte)14, (byte)194, (byte)29, (byte)52, (byte)7, (byte)14, (byte)249, (byte)27, (byte)4};
    /**
     * The context passed to the constructor, used for AppWidgetManager, display size and preview
     * loading.
     */
    protected Context hostContext = null;
    /**
     * Starts true, so the first drawChild notifies WidgetHost. After that it is set by each child
     * invalidation with a rectangle and cleared by the next drawChild.
     */
    protected volatile boolean pendingDraw = true;
    /**
     * Guards state, textureReady, size updates, padding changes and rendering.
     */
    protected final Object lock;
    /**
     * Read by isUpdatePending. Setting it true while a draw is pending also posts an invalidate.
     */
    private volatile boolean widgetVisible = false;
    /**
     * True after a successful upload. While set, renderIfNeeded skips drawing until
     * clearTextureReady.
     */
    private volatile boolean textureReady = false;
    public volatile int width = 0;
    public volatile int height = 0;
    /**
     * Passed to every upload. setCellSize replaces it with the caller's own array.
     */
    protected int[] cellSize;
    /**
     * Low four bits are a mode (1, 2 and 5 are tested) and higher bits are flags. 65538 is flag
     * 65536 plus mode 2.
     */
    protected volatile int state;
    /**
     * Accumulated damage as left, top, right, bottom. The empty state 2048,2048,0,0 is inverted,
     * so the first merged rectangle replaces it. Guarded by its own monitor.
     */
    protected int[] dirtyRect;
    /**
     * Insets that clipRect clamps against. clipRect(null) resets them to zero.
     */
    private int[] padding;
    /**
     * Filled from the default display in the constructor. Its density converts pixels to dp in
     * updateWidgetOptions.
     */
    protected DisplayMetrics displayMetrics;

    public WidgetTextureHost(Context context) {
        super(context);
        Object lockObject;
        try {
            // The lock is created through Object's no-arg constructor by reflection. Any failure
            // rethrows its cause unchecked.
            Constructor constructor = Object.class.getDeclaredConstructor(new Class[0]);
            lockObject = constructor.newInstance(new Object[0]);
        } catch (Throwable e) {
            throw rethrow(e.getCause());
        }

        this.lock = lockObject;
        this.cellSize = new int[2];
        // Same start value as applySize sets: flag 65536 with mode 2.
        this.state = 65538;
        this.dirtyRect = new int[4];
        this.padding = new int[4];
        this.displayMetrics = new DisplayMetrics();
        Context cc = this.getContext();

        Object wm;
        try {
            // Calls getSystemService("window") by reflection on the class named by decodeString,
            // invoked on this view's context, and uses the result as a WindowManager.
            Class cls = Class.forName(decodeString());
            Method method = cls.getMethod("getSystemService", new Class[]{String.class});
            wm = method.invoke(cc, new Object[]{"window"});
        } catch (Throwable e) {
            throw rethrow(e.getCause());
        }

        ((WindowManager)wm).getDefaultDisplay().getMetrics(this.displayMetrics);
        // Starts hidden. Because pendingDraw is true, a later setWidgetVisibility(true) posts an
        // invalidate.
        this.setWidgetVisibility(false);
        this.setWillNotDraw(false);
        this.hostContext = context;
        // Puts dirtyRect in its empty, inverted state.
        this.mergeDirtyRect(null, null);
    }

    @TargetApi(16)
    final void updateWidgetOptions(int cellWMax, int cellHMax) {
        // Converts pixels to dp by dividing by density and truncating, e.g. 540 px at density 3.0
        // gives 180. Min and max get the same value, so the provider sees one fixed size.
        float density = this.displayMetrics.density;
        int cellHMin = (int)(cellHMax / density);
        int cellWMin = (int)(cellWMax / density);
        Bundle bundle = AppWidgetManager.getInstance(this.hostContext).getAppWidgetOptions(this.getAppWidgetId());
        // Starts from the current options, or an empty Bundle if there are none, so other keys are
        // kept.
        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putInt("appWidgetMinWidth", cellWMin);
        bundle.putInt("appWidgetMinHeight", cellHMin);
        bundle.putInt("appWidgetMaxWidth", cellWMin);
        bundle.putInt("appWidgetMaxHeight", cellHMin);
        AppWidgetManager.getInstance(this.hostContext).updateAppWidgetOptions(this.getAppWidgetId(), bundle);
    }

    public final boolean isUpdatePending() {
        synchronized(this.lock) {
            // Never pending in mode 5. Otherwise pending when visible, in mode 1, or with flag
            // 65536 or 131072 set; e.g. state 65538 while hidden is pending because of 65536.
            return (this.state & 15) != 5 && (this.widgetVisible || (this.state & 15) == 1 || (this.state & 65536) == 65536 || (this.state & 131072) == 131072);
        }
    }

    /**
     * Overridable hooks. This class reports an opaque, non-overlay widget and does nothing when a
     * frame is done.
     */
    public boolean isTransparent() {
        return false;
    }

    public boolean isOverlay() {
        return false;
    }

    public void onFrameDone() {
    }

    public void setWidgetVisibility(boolean show) {
        // Invalidates only when shown while a draw is pending. postInvalidate allows the call off
        // the UI thread.
        if (this.pendingDraw && show) {
            this.postInvalidate();
        }

        this.widgetVisible = show;
    }

    /**
     * Lets the next renderIfNeeded draw and upload again.
     */
    public final void clearTextureReady() {
        synchronized(this.lock) {
            this.textureReady = false;
        }
    }

    /**
     * Precondition: offset is non-null whenever rect is.
     */
    protected final void mergeDirtyRect(int[] offset, Rect rect) {
        synchronized(this.dirtyRect) {
            // A null rect resets the box to empty. Otherwise the box grows to include rect shifted
            // by offset, and each edge is clamped to 0..width or 0..height.
            if (rect == null) {
                this.dirtyRect[1] = 2048;
                this.dirtyRect[3] = 0;
                this.dirtyRect[0] = 2048;
                this.dirtyRect[2] = 0;
            } else {
                int rl_rx = offset[0] + rect.right;
                int rl_by = offset[1] + rect.bottom;
                int rl_ty = offset[1] + rect.top;
                int rl_lx = offset[0] + rect.left;
                // Example: an empty box, offset (10,20) and rect (0,0,50,30) give 10,20,60,50,
                // provided the view is at least 60 by 50.
                if (rl_ty < this.dirtyRect[1]) {
                    this.dirtyRect[1] = rl_ty;
                }

                if (rl_by > this.dirtyRect[3]) {
                    this.dirtyRect[3] = rl_by;
                }

                if (rl_lx < this.dirtyRect[0]) {
                    this.dirtyRect[0] = rl_lx;
                }

                if (rl_rx > this.dirtyRect[2]) {
                    this.dirtyRect[2] = rl_rx;
                }

                for(int i = 0; i < 4; ++i) {
                    if (this.dirtyRect[i] < 0) {
                        this.dirtyRect[i] = 0;
                    }

                    // Odd indexes hold y edges clamped to height. Even ones hold x edges clamped
                    // to width.
                    if ((i & 1) == 1) {
                        if (this.dirtyRect[i] > this.height) {
                            this.dirtyRect[i] = this.height;
                        }
                    } else if (this.dirtyRect[i] > this.width) {
                        this.dirtyRect[i] = this.width;
                    }
                }
            }

        }
    }

    public void setAppWidget() {
        // Padding is zeroed under lock, so it cannot change during a render.
        synchronized(this.lock) {
            this.setPadding(0, 0, 0, 0);
        }

        this.setWillNotDraw(false);
    }

    @TargetApi(14)
    protected final int[] clipRect(int[] rect) {
        int[] dirty;
        if (rect == null) {
            dirty = new int[4];
            this.padding = new int[]{0, 0, 0, 0};
            dirty[0] = this.padding[0];
            dirty[1] = this.padding[1];
            dirty[2] = this.width - this.padding[2];
            dirty[3] = this.height - this.padding[3];
            return dirty;
        } else {
            if (rect[0] < this.padding[0]) {
                rect[0] = this.padding[0];
            }

            if (rect[1] < this.padding[1]) {
                rect[1] = this.padding[1];
            }

            if (rect[2] > this.width - this.padding[2]) {
                rect[2] = this.width - this.padding[2];
            }

            if (rect[3] > this.height - this.padding[3]) {
                rect[3] = this.height - this.padding[3];
            }

            return rect;
        }
    }

    @TargetApi(15)
    public static int[] zeroRect() {
        // A fresh array is returned on each call, so callers may modify it.
        return new int[]{0, 0, 0, 0};
    }

    /**
     * Returns true when another pass is wanted: already uploaded, layout pending, or a size change
     * just pushed. Returns false when removed, after an upload attempt, or when a full draw yields
     * no bitmap.
     */
    public boolean renderIfNeeded() {
        synchronized(this.lock) {
            // Nothing is drawn while already uploaded or while a layout is pending; only removal
            // reports false.
            if (this.state == 5 || this.textureReady || this.isLayoutRequested()) {
                int appWidgetId = this.getAppWidgetId();
                if (this.state == 5) {
                    return false;
                }

                return true;
            }

            int[] dirty = new int[4];
            // Snapshots and resets the damage inside the dirtyRect monitor, so later invalidations
            // start a new box.
            synchronized(this.dirtyRect) {
                for(int i = 0; i < 4; ++i) {
                    dirty[i] = this.dirtyRect[i];
                }

                this.mergeDirtyRect(null, null);
            }

            int[] region;
            Bitmap bmp;
            // Modes other than 1 and 2 redraw only the clipped damage box. Modes 1 and 2 measure
            // and redraw the whole view.
            if ((this.state & 15) != 1 && (this.state & 15) != 2) {
                region = this.clipRect(dirty);
                bmp = TextureSlot.BitmapUtils.renderToBitmap(this, this.width, this.height, region, 2135904079);
            } else {
                // With the size flag set, this pass only clears it and pushes the size to the
                // widget options and the LayoutHolder, then asks for another pass. The draw
                // happens next time.
                if ((this.state & 65536) == 65536) {
                    this.state &= -65537;
                    ViewParent parent = this.getParent();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        this.updateWidgetOptions(this.width, this.height);
                    }

                    if (parent != null && parent instanceof ScreenLayout) {
                        LayoutHolder holder = ((ScreenLayout)parent).widgets.get(this.getAppWidgetId());
                        if (holder != null) {
                            holder.setSize(this.width, this.height);
                        }
                    }

                    if ((this.state & 15) == 5) {
                        return false;
                    }

                    return true;
                }

                // MeasureSpec.EXACTLY pins the view to width by height.
                int widthSpec = View.MeasureSpec.makeMeasureSpec(this.width, View.MeasureSpec.EXACTLY);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(this.height, View.MeasureSpec.EXACTLY);
                this.measure(widthSpec, heightSpec);
                // Whole view, since clipRect(null) also zeroes padding.
                region = this.clipRect(null);
                bmp = TextureSlot.BitmapUtils.renderToBitmap(this, this.width, this.height, region, 2135904079);
                if (bmp == null) {
                    return false;
                }
            }

            if (bmp != null && (this.state & 15) != 5) {
                int stateFlags = this.state;
                // From ICE_CREAM_SANDWICH on, all four edges are shifted by the left and top
                // padding.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    region[0] -= this.padding[0];
                    region[1] -= this.padding[1];
                    region[2] -= this.padding[0];
                    region[3] -= this.padding[1];
                }

                AppWidgetProviderInfo info = this.getAppWidgetInfo();
                // An empty label is sent when provider info is unavailable.
                String label = "";
                if (info != null) {
                    label = info.label;
                }

                // Sends the state from before the upload with 16 added. On failure the bitmap is
                // recycled and textureReady stays false, so the next call tries again.
                if (!VireJNI.widgetTextureFromBMP(this.getAppWidgetId(), bmp, this.cellSize, region, label, stateFlags | 16, 0)) {
                    bmp.recycle();
                } else {
                    // Success marks the texture ready and resets state to 0, dropping mode and
                    // flags. Mode 1 also sends a follow-up call with id -1 and flag 4.
                    this.textureReady = true;
                    if ((this.state & 15) == 1) {
                        VireJNI.widgetTextureFromBMP(-1, null, null, null, null, 4, 0);
                    }

                    this.state = 0;
                }
            }

            return false;
        }
    }

    public final int[] updateSize(int w, int h) {
        synchronized(this.lock) {
            // Stores the size, then caps each dimension at the size that getDisplaySize writes
            // into dim when the dimension plus one cell minus one exceeds it. E.g. with no
            // WidgetHost instance, width 1100 on a 1080-wide display gives 1099 > 1080, so width
            // becomes 1080.
            this.width = w;
            this.height = h;
            Point dim = new Point();
            WeatherManager.CityResult.getDisplaySize(this.hostContext, dim);
            if (this.width + (WidgetHost.instance != null ? WidgetHost.cellWidth : 0) - 1 > dim.x) {
                this.width = dim.x;
            }

            if (this.height + (WidgetHost.instance != null ? WidgetHost.cellHeight : 0) - 1 > dim.y) {
                this.height = dim.y;
            }
        }

        return new int[]{0, 0, this.width, this.height};
    }

    public void renderTexture(int w, int h, int widgetId, String name) {
        // Uploads a placeholder: the provider's preview drawable scaled to width by height, or,
        // without one or below HONEYCOMB, a bitmap from renderToBitmap with a null view. Success
        // triggers the follow-up call with id -1 and flag 4.
        int[] dirty = this.updateSize(w, h);
        Bitmap bmp = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            AppWidgetProviderInfo info = this.getAppWidgetInfo();
            if (info != null) {
                Drawable d = ApplicationLauncher.loadPreviewDrawable(this.hostContext, info);
                if (d != null) {
                    bmp = TextureSlot.BitmapUtils.drawableToBitmap(d);
                    if (bmp != null && (bmp.getWidth() != this.width || bmp.getHeight() != this.height)) {
                        // Scaled without filtering so the bitmap matches the texture size exactly.
                        bmp = Bitmap.createScaledBitmap(bmp, this.width, this.height, false);
                    }
                }
            }
        }

        if (VireJNI.widgetTextureFromBMP(widgetId, bmp == null ? TextureSlot.BitmapUtils.renderToBitmap(null, this.width, this.height, null, 0) : bmp, this.cellSize, dirty, name, 17, 0)) {
            VireJNI.widgetTextureFromBMP(-1, null, null, null, null, 4, 0);
        }

    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // After the normal child draw, the first draw following an invalidation calls
        // WidgetHost.instance.onWidgetShown, outside the lock. A removed widget never notifies.
        boolean redraw = super.drawChild(canvas, child, drawingTime);
        boolean notifyHost = false;
        synchronized(this.lock) {
            if ((this.state & 15) != 5) {
                if (this.pendingDraw) {
                    this.pendingDraw = false;
                    notifyHost = true;
                }
            }
        }

        if (notifyHost) {
            int appWidgetId = this.getAppWidgetId();
            if (WidgetHost.instance != null) {
                WidgetHost.instance.onWidgetShown(appWidgetId);
            }
        }

        return redraw;
    }

    public final boolean superDrawChild(Canvas canvas, View child, long drawingTime) {
        // Draws the child without the shown notification in drawChild.
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        // Only invalidations with a rectangle add damage, shifted by location, and mark a draw
        // pending. The view is invalidated either way before the default propagation.
        if (dirty != null) {
            this.mergeDirtyRect(location, dirty);
            this.pendingDraw = true;
        }

        this.invalidate();
        return super.invalidateChildInParent(location, dirty);
    }

    public void setRemoved() {
        synchronized(this.lock) {
            // Mode 5 makes renderIfNeeded return false, isUpdatePending false, and applySize and
            // drawChild do nothing further.
            this.state = 5;
        }
    }

    public void setCellSize(int[] cellSize) {
        // Keeps the caller's array itself, so later changes by the caller show up in uploads.
        this.cellSize = cellSize;
    }

    public final void applySize(int w, int h) {
        boolean doUpdate = false;
        synchronized(this.lock) {
            // Unless removed, sets the size and state 65538. Once textureReady is clear, the next
            // renderIfNeeded pushes the size out and the one after redraws. WidgetHost is told
            // outside the lock.
            if (this.state != 5) {
                this.width = w;
                this.height = h;
                this.state = 65538;
                doUpdate = true;
            }
        }

        if (doUpdate) {
            int appWidgetId = this.getAppWidgetId();
            if (WidgetHost.instance != null) {
                WidgetHost.instance.onWidgetShown(appWidgetId);
            }
        }

    }

    @Override
    public int getDescendantFocusability() {
        // Child views never take focus.
        return FOCUS_BLOCK_DESCENDANTS;
    }

    // Builds the name of the class reflected on in the constructor from the encoded table.
    private static String decodeString() {
        // Produces a fixed 23 bytes. new String(bytes, 0) is the high-byte constructor, so each
        // byte becomes one char with a zero high byte.
        int out = 0;
        int index = 4;
        byte[] table = encodedClassBytes;
        int value = 97;
        byte[] decoded = new byte[23];
        if (table == null) {
            value = 97 + 4 - 8;
            ++index;
        }

        while(true) {
            decoded[out] = (byte)value;
            if (++out == 23) {
                return new String(decoded, 0);
            }

            value = value + table[index] - 8;
            ++index;
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable propagates unchanged. The RuntimeException
        // return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
