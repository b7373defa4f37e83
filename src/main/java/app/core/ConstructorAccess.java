package app.core;

/**
 * Holds the tag type that lets outside code reach a private constructor through an overload.
 */
public final class ConstructorAccess {
	/**
	 * Has no members; only its type in an overload's parameter list matters.
	 */
	public static final class Tag {
	}
}
