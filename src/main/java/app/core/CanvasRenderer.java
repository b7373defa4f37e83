/*
 * Manages one native canvas drawn through VireJNI onto an EGL window surface built from surface or
 * surfaceHolder, using the display, config and context shared in EglState. A frame runs
 * beginFrame, drawFrame and endFrame in that order: beginFrame creates or reuses the window
 * surface and registers or resizes the native canvas, and endFrame can read back a snapshot before
 * swapping buffers. pause, flush and detachSurface tear state down between frames. A synchronized
 * state value (0 idle, 1 drawn, 2 done) coordinates getFrameState, finish and parent invalidation,
 * and running-state changes go out as JSON events on "core.scene".
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.gartalin.engine.VireJNI;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives one native canvas on an EGL window surface. beginFrame takes renderLock for a frame, and
 * endFrame releases it again.
 */
public final class CanvasRenderer implements PlaybackControl {
	public LayerTree listener;
	public TimeoutLock renderLock;
	/**
	 * width and height stay 0 until resize, and beginFrame draws nothing while either is 0 or
	 * less.
	 */
	private int canvasId, width, height, pendingCount;
	/**
	 * Released by destroySurface and by each beginFrame that keeps the lock.
	 */
	private Semaphore releaseSignal;
	private EGL10 egl;
	boolean hidden;
	private boolean canvasRegistered;
	public boolean released;
	private EGLSurface eglSurface;
	private volatile GL10 gl;
	/**
	 * pendingDestroy is set by pause and consumed by the next beginFrame, which then destroys the
	 * surface and returns 2.
	 */
	private volatile boolean running, pendingDestroy;
	public volatile boolean active, attached;
	/**
	 * Atomic so that compareAndSet lets each pause, resume or foreground transition send its
	 * running-state event only once.
	 */
	public AtomicBoolean paused, foregrounded;
	/**
	 * needsNewSurface starts true so the first beginFrame creates a window surface instead of
	 * trying to reuse one.
	 */
	public volatile boolean resized, needsNewSurface;
	/**
	 * 1 is set by drawFrame after drawing, 2 by endFrame just before the swap, and 0 on idle, a
	 * failed swap or finish.
	 */
	private volatile int state;
	private volatile boolean pendingNotify;
	public Surface surface;
	public SurfaceHolder surfaceHolder;
	private int priority;
	private boolean disableThrottle;
	boolean captureRequested;
	/**
	 * Counts completed captures; takeSnapshot takes one permit per bitmap.
	 */
	private Semaphore frameSignal;
	Bitmap snapshot;
	private String canvasConfig;

	public CanvasRenderer(Context context, LayerTree compositor, boolean forBackground, boolean reuseId, int canvasId, String configJson) {
		running = true;
		active = true;
		paused = new AtomicBoolean(false);
		foregrounded = new AtomicBoolean(true);
		needsNewSurface = true;
		pendingNotify = true;
		frameSignal = new Semaphore(0);
		this.canvasId = canvasId;
		canvasConfig = configJson;
		try {
			egl = (EGL10) EGLContext.getEGL();
		} catch (Throwable e) {
			// No EGL on this platform (as under Robolectric): the render thread draws no frame.
		}
		priority = 1000;

		try {
			// A malformed configJson leaves priority at 1000 and throttling enabled.
			JSONObject config = new JSONObject(configJson);
			priority = config.optInt("priority", 1000);
			disableThrottle = config.optBoolean("disable_throttle", false);
		} catch (JSONException e) {
		}

		this.listener = compositor;
		renderLock = new TimeoutLock();
		releaseSignal = new Semaphore(0);
	}

	public CanvasRenderer() {
	}

	// only fetches (and thereby clears) the pending EGL error
	private void checkEglError() {
		int error = egl.eglGetError();

		switch (error) {
		case EGL10.EGL_BAD_CONFIG:
		case EGL10.EGL_BAD_CONTEXT:
		case EGL10.EGL_BAD_DISPLAY:
		case EGL10.EGL_BAD_MATCH:
		case EGL10.EGL_BAD_NATIVE_PIXMAP:
		case EGL10.EGL_BAD_NATIVE_WINDOW:
		case EGL10.EGL_BAD_PARAMETER:
		case EGL10.EGL_BAD_SURFACE:
		case EGL11.EGL_CONTEXT_LOST:

		default:
			break;
		}
	}

	private void destroySurface() {
		gl = null;
		// The shared EglState surface is made current first, so the window surface is not current
		// when it is destroyed.
		if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
			egl.eglMakeCurrent(EglState.getDisplay(), EglState.getSurface(), EglState.getSurface(), EglState.getContext());
			egl.eglDestroySurface(EglState.getDisplay(), eglSurface);
			eglSurface = null;
		}
		// Signals even when there was no surface to destroy.
		releaseSignal.release();
	}

	@Override
	public final void flush() {
		// Setting released first stops endFrame() and drawFrame() from drawing while the surface
		// references are cleared.
		released = true;
		renderLock.lock();
		attached = false;
		surface = null;
		surfaceHolder = null;
		renderLock.unlock();
		// Sends the not-running event only if this call is what pauses the canvas.
		notifyPaused();
	}

	public final void resize(int width, int height) {
		// Only a real size change sets resized and resets the state to idle; the parent is
		// invalidated either way.
		if (this.height != height || this.width != width) {
			this.width = width;
			this.height = height;
			resized = true;
			setStateIdle();
		}
		LayerTree compositor = listener;
		if (compositor.parent != null)
			compositor.parent.invalidateAll();
	}

	@Override
	public final boolean isPausedInForeground() {
		// True while the canvas is paused in the foreground, which is exactly when beginFrame
		// refuses to draw.
		return paused.get() && foregrounded.get();
	}

	@Override
	public final void notifyPaused() {
		// A repeated call sends nothing, and in the background paused is set without any event.
		if (paused.compareAndSet(false, true) && foregrounded.get())
			EventBus.sendTextEvent("core.scene", 42, "{ \"action\": \"_running_state_changed\", \"arguments\": [" + canvasId + ", false ]}");
	}

	@Override
	public final void resume(boolean resume) {
		// Only a resume that actually unpauses sends the "running" event.
		if (resume && paused.compareAndSet(true, false) && foregrounded.get())
			EventBus.sendTextEvent("core.scene", 42, "{ \"action\": \"_running_state_changed\", \"arguments\": [" + canvasId + ", true ]}");
		LayerTree compositor = listener;
		if (compositor.parent != null)
			compositor.parent.invalidateAll();
	}

	@Override
	public final void prepare() {
		// Sends the running event only on a background-to-foreground change while paused.
		if (foregrounded.compareAndSet(false, true) && paused.get())
			EventBus.sendTextEvent("core.scene", 42, "{ \"action\": \"_running_state_changed\", \"arguments\": [" + canvasId + ", true ]}");
	}

	@Override
	public final void pause() {
		// Blocks until a frame in progress releases the lock in endFrame.
		renderLock.lock();
		active = false;
		pendingDestroy = true;
		// Unregisters once, so the next beginFrame registers the canvas again.
		if (canvasRegistered) {
			VireJNI.unregisterCanvas(canvasId);
			canvasRegistered = false;
		}
		destroySurface();
		renderLock.unlock();
	}

	// returns 2 when nothing can be drawn (lock released), otherwise keeps the lock held
	@Override
	public final int beginFrame() {
		final boolean haveSurface;
		boolean initializedNewSurface = false;
		int status;
		try {
			// Waits up to 4 s; on timeout it runs System.gc() and then blocks without a limit.
			if (!renderLock.tryLock(4, TimeUnit.SECONDS)) {
				System.gc();
				renderLock.lock();
			}
		} catch (InterruptedException e) {
			throw sneakyThrow(e);
		}
		if (pendingDestroy) {
			pendingDestroy = false;
			destroySurface();
			active = false;
			haveSurface = false;
		} else if (!attached) {
			destroySurface();
			haveSurface = false;
		} else {
			// Draws only when the canvas is not paused in the foreground, is active and has
			// positive width and height; for example, a backgrounded 100x100 active canvas draws
			// even while paused.
			haveSurface = !paused.get() || !foregrounded.get() ? !active || width <= 0 || height <= 0 ? false : true : false;
		}
		if (!haveSurface) {
			renderLock.unlock();
			return 2;
		}
		// A holder takes precedence over a bare Surface when both are set.
		if (surface != null || surfaceHolder != null) {
			boolean madeCurrent = false;
			// The existing surface is reused unless a new one is needed; a failed makeCurrent
			// falls through to recreation.
			if (eglSurface != null && !needsNewSurface) {
				if (egl.eglMakeCurrent(EglState.getDisplay(), eglSurface, eglSurface, EglState.getContext()))
					madeCurrent = true;
				else
					checkEglError();
			}
			if (madeCurrent) {
				status = 0;
			} else {
				needsNewSurface = false;
				if (eglSurface != null)
					destroySurface();
				if (surfaceHolder != null)
					eglSurface = egl.eglCreateWindowSurface(EglState.getDisplay(), EglState.getConfig(), surfaceHolder, null);
				else
					eglSurface = egl.eglCreateWindowSurface(EglState.getDisplay(), EglState.getConfig(), surface, null);
				// On failure the references are dropped and paused is set directly, without an
				// event, so frames are refused until resume clears it.
				if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
					checkEglError();
					surface = null;
					eglSurface = null;
					surfaceHolder = null;
					status = 1;
					paused.set(true);
				} else if (!egl.eglMakeCurrent(EglState.getDisplay(), eglSurface, eglSurface, EglState.getContext())) {
					checkEglError();
					status = 1;
					destroySurface();
					surface = null;
					surfaceHolder = null;
					paused.set(true);
				} else {
					gl = (GL10) EglState.getContext().getGL();
					status = 0;
				}
			}
		} else {
			if (eglSurface != null)
				destroySurface();
			status = 1;
		}
		if (status != 0) {
			renderLock.unlock();
			return 2;
		}
		// The first good frame after construction or pause registers the canvas and returns 1
		// instead of 0.
		if (!canvasRegistered) {
			VireJNI.registerCanvas(canvasId, width, height, canvasConfig);
			canvasRegistered = true;
			initializedNewSurface = true;
		}
		// Skipped after flush, leaving resized set; otherwise the buffers are cleared to
		// transparent black after the resize.
		if (resized && !released) {
			if (listener != null && canvasRegistered) {
				LayerTree compositor = listener;
				VireJNI.resizeCanvas(canvasId, width, height);
				if (compositor.parent != null)
					compositor.parent.invalidateAll();
			}
			resized = false;
			GLES20.glClearColor(0f, 0f, 0f, 0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		}
		releaseSignal.release();
		return initializedNewSurface ? 1 : 0;
	}

	@Override
	public final void endFrame() {
		if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE && !released) {
			if (captureRequested) {
				if (snapshot != null) {
					snapshot.recycle();
				}
				GLES20.glFlush();
				GLES20.glFinish();
				// Reads the whole frame as width*height ints; for example, 640x480 needs 307200.
				int px[] = new int[width * height];
				IntBuffer intBuffer = IntBuffer.wrap(px);
				((Buffer) intBuffer).rewind();
				GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intBuffer);
				snapshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				int rowStart;
				int blue, pixel;
				// swap red and blue channels and flip the rows vertically
				for (int row = 0; row < height; row++) {
					rowStart = row * width;
					for (int column = 0; column < width; column++) {
						pixel = px[rowStart + column];
						// Exchanges bits 0-7 with bits 16-23 and keeps bits 8-15 and 24-31.
						blue = ((pixel) >> 16) & 0xff;
						px[rowStart + column] = (pixel & 0xff00ff00) | ((pixel & 0x000000ff) << 16) | blue;
					}
					// GL rows start at the bottom, so row is written to bitmap row height - row -
					// 1.
					snapshot.setPixels(px, rowStart, width, 0, height - row - 1, width, 1);
				}
				// Clears the request and releases one permit so the waiting takeSnapshot can
				// return the bitmap.
				captureRequested = false;
				frameSignal.release();
			}
			// State 2 is set before the swap, and a failed swap resets it to 0.
			setStateDone();
			// Every swap failure destroys the surface so the next beginFrame creates a new one.
			// EGL_BAD_NATIVE_WINDOW also invalidates the parent.
			if (!egl.eglSwapBuffers(EglState.getDisplay(), eglSurface)) {
				setStateIdle();
				int error = egl.eglGetError();
				switch (error) {
				case EGL11.EGL_CONTEXT_LOST:
					destroySurface();
					break;
				case EGL10.EGL_BAD_NATIVE_WINDOW:
					destroySurface();
					LayerTree compositor = listener;
					if (compositor.parent != null)
						compositor.parent.invalidateAll();
					break;
				default:
					destroySurface();
					break;
				}
			}
			// With throttling disabled, finish runs right after each frame instead of waiting for
			// the caller.
			if (disableThrottle)
				finish();
		} else {
			setStateIdle();
		}
		// Ends the lock taken in beginFrame.
		renderLock.unlock();
	}

	@Override
	public final void drawFrame() {
		if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE && !released) {
			if (!hidden) {
				final LayerTree compositor = listener;
				final int id = canvasId;
				// When mode bit 0 is clear, a pending widget-host refresh is posted once; setting
				// refreshing stops later frames from reposting it while it stays true.
				if ((compositor.mode & 1) == 0 && WidgetHost.instance != null) {
					WidgetHost livePreview = WidgetHost.instance;
					if (livePreview.needsRefresh && !livePreview.refreshing) {
						livePreview.refreshing = true;
						livePreview.handler.post(livePreview.refreshRunnable);
					}
				}
				VireJNI.render(id);
			} else {
				// A hidden canvas is cleared instead of rendered but still counts as drawn.
				GLES20.glClearColor(0f, 0f, 0f, 0f);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			}
			setStateRunning();
		} else {
			setStateIdle();
		}
	}

	@Override
	public final void setHidden(boolean hidden) {
		this.hidden = hidden;
		LayerTree compositor = listener;
		if (compositor.parent != null)
			compositor.parent.invalidateAll();
	}

	@Override
	public final void detachSurface() {
		// Unlike pause, this takes no lock and leaves the native canvas registered.
		destroySurface();
		active = false;
	}

	@Override
	public final void unlockRender() {
		// Any exception from unlock is swallowed.
		try {
			renderLock.unlock();
		} catch (Exception ex) {
		}
	}

	public final Bitmap takeSnapshot() {
		// Returns null when hidden, or when no capture is requested and none is stored.
		if (hidden || !captureRequested && snapshot == null) {
			return null;
		}
		try {
			// Waits up to 1 s for endFrame() to capture. On success the bitmap passes to the caller
			// and the field is cleared.
			if (frameSignal.tryAcquire(1, TimeUnit.SECONDS)) {
				Bitmap result = snapshot;
				snapshot = null;
				return result;
			}
		} catch (InterruptedException e) {
		}
		return null;
	}

	@Override
	public final synchronized int getFrameState() {
		// Seeing state 2 arms pendingNotify, so the next finish invalidates the parent.
		if (state == 2) {
			pendingNotify = true;
		}
		// While a capture is pending, a done frame reads as idle.
		if (captureRequested && state == 2) {
			state = 0;
		}
		return state;
	}

	@Override
	public final synchronized void finish() {
		// pendingNotify starts true, so the first finish invalidates the parent even before any
		// done state.
		if (state == 2) {
			state = 0;
		}
		if (pendingNotify) {
			pendingNotify = false;
			LayerTree compositor = listener;
			if (compositor.parent != null)
				compositor.parent.invalidateAll();
		}
	}

	private synchronized void setStateDone() {
		state = 2;
	}

	private synchronized void setStateRunning() {
		state = 1;
	}

	public final synchronized void setStateIdle() {
		state = 0;
	}

	@Override
	public final boolean isReleased() {
		return released;
	}

	@Override
	public final int getCanvasId() {
		return canvasId;
	}

	@Override
	public final int getPriority() {
		return priority;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
