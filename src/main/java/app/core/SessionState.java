package app.core;

import android.content.Context;

/**
 * Holder for a key and value pair with a reference to the engine module that
 * created it.
 */

public final class SessionState {
	public String value ;
	public String label ;
	private IconPackModule engine ;
	/**
	 * Static and shared by all instances; it starts out null until something assigns it.
	 */
	public static Context appContext = null ;

	public SessionState() {}

	private SessionState(IconPackModule engine) { this.engine = engine ; }

	/**
	 * Creates a state bound to the given engine module. The extra tag argument
	 * only lets outside code reach the private constructor.
	 * 
	 * @param engine
	 *          Reference to our engine.
	 */

	public SessionState(IconPackModule engine, ConstructorAccess.Tag tag) {
		// The tag only makes this overload distinct from the private one; it is never stored.
		this(engine) ;
	}
}
