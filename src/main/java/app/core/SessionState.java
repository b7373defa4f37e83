package app.core;

import android.content.Context;

/**
 * An installed icon pack, its package name and label, with a reference to the
 * module that listed it.
 */

public final class SessionState {
	public String packageName ;
	public String label ;
	private IconPackModule module ;
	/**
	 * Static and shared by all instances; it starts out null until something assigns it.
	 */
	public static Context appContext = null ;

	public SessionState() {}

	private SessionState(IconPackModule module) { this.module = module ; }

	/**
	 * Creates an entry bound to the given module. The extra tag argument
	 * only lets outside code reach the private constructor.
	 * 
	 * @param module
	 *          Reference to the icon pack module.
	 */

	public SessionState(IconPackModule module, ConstructorAccess.Tag tag) {
		// The tag only makes this overload distinct from the private one; it is never stored.
		this(module) ;
	}
}
