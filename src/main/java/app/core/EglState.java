package app.core;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * This class holds the global EGL state (display, context, surface and config)
 * so that it can be shared across threads.
 */

public final class EglState {

	/* EGL state data to be used by other threads */

	private static volatile EGLContext context = EGL10.EGL_NO_CONTEXT ;
	/**
	 * The surface and context start as EGL's "no" sentinels, while the display and config start as
	 * null, so callers must check each against its own empty value.
	 */
	private static volatile EGLSurface surface = EGL10.EGL_NO_SURFACE ;
	private static volatile EGLConfig config = null ;
	/**
	 * Volatile makes each single field's latest value visible to other threads, but the four
	 * fields are not updated together atomically.
	 */
	private static volatile EGLDisplay display = null ;

	/* Display-related functions */

	public static void setDisplay(EGLDisplay dpy) { display = dpy ; }
	public static EGLDisplay getDisplay() { return display ; }

	/* Context-related functions */

	public static void setContext(EGLContext ctx) { context = ctx ; }
	public static EGLContext getContext() { return context ; }

	/* Surface-related functions */

	public static void setSurface(EGLSurface sfc) { surface = sfc ; }
	public static EGLSurface getSurface() { return surface ; }

	/* Config-related functions */

	public static void setConfig(EGLConfig cfg) { config = cfg ; }
	public static EGLConfig getConfig() { return config ; }
}
