/*
 * A widget host view that renders its content into a Surface owned by a TextureManager slot rather
 * than straight to the window. renderTexture allocates the slot and passes its texture id to the
 * native side. renderIfNeeded reads bits in the shared state field under lock and applies pending
 * size changes to the view, its layout holder and the slot. draw then paints the view tree into
 * the slot's surface and marks the texture dirty. onFrameDone releases the slot, after which draw
 * returns early until a new slot is created.
 */
package app.core;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.view.Surface;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;

import com.gartalin.engine.VireJNI;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class NativeWidgetView extends WidgetTextureHost {
	/**
	 * Byte table that decodeClassName turns into the class name for the reflective
	 * getSystemService call.
	 */
	private static final byte[] encodedName = {3, 126, 116, -61, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62,
			-29, -52, -7, -14, 7, -27, -4};
	private final TextureManager textureManager;
	/**
	 * Slot whose surface draw paints into; it is null before renderTexture and after onFrameDone.
	 */
	private TextureManager.TextureHolder textureHolder = null;
	public NativeWidgetView(Context context) {
		super(context);
		textureManager = TextureManager.acquireInstance();
		try {
			Context ctx = getContext();
			Object service;
			try {
				Object[] args = {"window"};
				// Gets the window service by invoking getSystemService on the context through the
				// decoded class; a failed invocation has its cause rethrown.
				service = Class.forName(decodeClassName()).getMethod("getSystemService", String.class).invoke(ctx, args);
			} catch (Throwable e) {
				throw e.getCause();
			}
			((WindowManager) service).getDefaultDisplay().getMetrics(displayMetrics);
			setWidgetVisibility(false);
			setWillNotDraw(false);
			hostContext = context;
			// Resets the dirty rectangle before any draw reads it, the same call draw makes after
			// copying it.
			mergeDirtyRect(null, null);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	@Override
	public boolean renderIfNeeded() {
		synchronized(lock) {
			// Acts only when the low four bits of state are 1 or 2. If bit 0x10000 is set, only
			// the size is pushed to the widget options and the layout holder, and the bit is
			// swapped for 0x20000 so the next draw goes ahead.
			if((state & 0xf) == 1 || (state & 0xf) == 2) {
				if((state & 0x10000) == 0x10000) {
					ViewParent parent = getParent();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						updateWidgetOptions(width, height);
					}
					if (parent != null && parent instanceof ScreenLayout) {
						LayoutHolder bridge = ((ScreenLayout) parent).widgets.get(getAppWidgetId());
						if (bridge != null) {
							bridge.setSize(width, height);
						}
					}
					state = (state & ~0x10000) | 0x20000;
					if((state & 0xf) != 5) {
						return true;
					}
					return false;
				}
				// Otherwise the view is measured to exactly width by height, and the array from
				// clipRect(null) is set to cover the whole view.
				super.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				int[] result = clipRect(null);
				result[0] = 0;
				result[1] = 0;
				result[2] = width;
				result[3] = height;
				ViewParent parent = getParent();
				if (parent != null && parent instanceof ScreenLayout) {
					LayoutHolder bridge = ((ScreenLayout) parent).widgets.get(getAppWidgetId());
					if (bridge != null) {
						bridge.setSize(width, height);
					}
				}
				// Replacing state also clears the low bits, so later calls do nothing until state
				// is set again; 0x20000 lets the next draw through.
				state = 0x20000;
				AppWidgetProviderInfo info = getAppWidgetInfo();
				if(info != null) {
					String name = info.label;
				}
				if(textureHolder != null) {
					TextureManager.TextureHolder th = textureHolder;
					int w = width;
					int h = height;
					int[] fitRect = cellSize;
					// Under slotLock, the surface is recreated only when the size changed. resized
					// and dirty are set either way, so draw repaints the whole surface.
					synchronized(th.manager.slotLock) {
						if(th.width != w || th.height != h) {
							th.width = w;
							th.height = h;
							th.releaseSurface(false);
							th.regionBounds = fitRect;
							th.createSurface(false);
						}
						th.resized = true;
						th.dirty.set(true);
					}
				}
				invalidate();
			}
			return false;
		}
	}
    @Override
	public void renderTexture(int w, int h, int widgetId, String name) {
		// Creates the slot at the current size, then hands its texture id to the native side with
		// code 33. The second native call, with id -1 and code 4, runs only when the first returns
		// true.
		int[] result = updateSize(w, h);
		if(textureManager != null) {
			textureHolder = textureManager.createSlot(width, height, cellSize, getAppWidgetId());
			if(textureHolder != null) {
				int texId = textureHolder.getTextureId();
				if(VireJNI.widgetTextureFromBMP(getAppWidgetId(), null, cellSize, result, name, 33, texId)) {
					VireJNI.widgetTextureFromBMP(-1, null, null, null, null, 4, 0);
				}
			}
		}
	}
	@Override
	public void draw(Canvas canvas) {
		synchronized(lock) {
			// Skips the draw unless an update is pending or renderIfNeeded set 0x20000, and clears
			// that bit.
			if(isUpdatePending() || ((state & 0x20000) == 0x20000)) {
				state &= ~0x20000;
			}
			else {
				return;
			}
		}
		Rect rect = new Rect();
		synchronized(dirtyRect) {
			// Copies the dirty rectangle (left, top, right, bottom at indices 0..3) and resets it
			// under its own lock, so regions marked during the paint count toward the next one.
			rect.top = dirtyRect[1];
			rect.bottom = dirtyRect[3];
			rect.left = dirtyRect[0];
			rect.right = dirtyRect[2];
			mergeDirtyRect(null, null);
			pendingDraw = false;
		}
		TextureManager.TextureHolder th = textureHolder;
		// Without a slot (before renderTexture, or after onFrameDone) there is nothing to draw to.
		if(th == null) {
			return;
		}
		synchronized(th.manager.slotLock) {
			if(th.dirty.getAndSet(false)) {
				// A dirty slot, as left by a resize, locks the whole surface instead of just the
				// dirty part.
				rect = null;
			}
			try {
				if (th.surface != null) {
					Canvas c = th.surface.lockCanvas(rect);
					// Clears the locked area to transparent before the view tree draws over it.
					c.drawColor(0, PorterDuff.Mode.SRC);
					if (c != null) {
						super.draw(c);
					}
					th.surface.unlockCanvasAndPost(c);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Surface.OutOfResourcesException e) {
				e.printStackTrace();
			}
			// Set even when locking failed and the exception was only printed.
			th.textureDirty = true;
		}
	}
	@Override
	public boolean isOverlay() { return textureManager != null ? textureManager.ready : false; };
	@Override
	public void onFrameDone() {
        if(textureHolder != null) {
            if(textureManager != null) {
            	TextureManager manager = textureManager;
            	int widgetId = textureHolder.widgetId;
            	synchronized(manager.slotLock) {
            		TextureManager.releaseSlot(TextureManager.slots.get(widgetId));
            		TextureManager.slots.delete(widgetId);
            	}
            }
            textureHolder = null;
        }
    }
	@Override
	public boolean isTransparent() { return true; };
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		return superDrawChild(canvas, child, drawingTime);
	}

	/**
	 * Builds a 23-character name. The key starts at 97, and each following character subtracts
	 * encodedName[index] + 8, reading from index 4 onward.
	 */
	private static String decodeClassName() {
		byte[] bs = encodedName;
		int index = 0 + 4;
		int i = 0;
		int key = 97;
		byte[] bArr = new byte[23];
		if (bs == null) {
			index++;
			key = 4 + -22 - 8;
		}
		while (true) {
			bArr[i] = (byte) key;
			if (i == 22) {
				return new String(bArr, 0);
			}
			byte b = bs[index];
			i++;
			index++;
			key = key + -b - 8;
		}
	}

	// Rethrows a checked throwable without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so the unchecked cast compiles and
		// the original throwable propagates unchanged; the return type lets callers write throw.
		throw (T) thrown;
	}
}
