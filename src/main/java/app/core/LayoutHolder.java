package app.core;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * This class holds a child view together with its bounds and layout
 * parameters so it can be placed and resized.
 */

public final class LayoutHolder {
	/**
	 * Volatile lets reads outside the synchronized methods see the latest bounds.
	 */
	private volatile int left, top, right, bottom ;
	public WidgetTextureHost view ;
	public RelativeLayout.LayoutParams layoutParams ;
	private ScreenLayout screen ;
	@SuppressWarnings("unused")
	private int defaultMode ;
	@SuppressWarnings("unused")
	private boolean dirty ;

	/**
	 * Constructor to initialize the layout holder with the parameters
	 * specific to this control.
	 * 
	 * @param manager
	 *          Layout that is asked to lay out again after changes.
	 * @param texture
	 *          View that is placed by this holder.
	 */

	public LayoutHolder(ScreenLayout manager, final WidgetTextureHost texture) {
		screen = manager ;
		// All bounds start at zero, so the view is laid out at zero size until setBounds or
		// setSize is called.
		left = right = top = bottom = 0 ;
		defaultMode = ScreenLayout.getDefaultMode() ;
		dirty = true ;
		view = texture ;
	}

	/**
	 * This constructor leaves the screen and view null, so setBounds, setSize and apply would
	 * throw on it.
	 */
	public LayoutHolder() {}

	/**
	 * Sets the view bounds and places it in its new location.
	 * 
	 * @param left
	 *          New left position on the layout.
	 * @param top
	 *          New top position on the layout.
	 * @param right
	 *          New right position on the layout.
	 * @param bottom
	 *          New bottom position on the layout.
	 */

	public synchronized final void setBounds(int left, int top, int right, int bottom) {
		this.left = left ;
		this.top = top ;
		this.right = right ;
		this.bottom = bottom ;
		apply() ;
		// The parent is asked for a new layout after the view's own bounds are applied.
		screen.requestLayout() ;
	}

	/**
	 * Resizes the view from its current top left corner and stores the size in
	 * its layout parameters.
	 * 
	 * @param width
	 *          Requested width of the view.
	 * @param height
	 *          Requested height of the view.
	 */

	public synchronized final void setSize(int width, int height) {
		// For example, with left 10, top 20 and size 100 by 50, the new bounds become right 110
		// and bottom 70.
		right = left + width ;
		bottom = top + height ;
		// layoutParams must be set before setSize is called, because this constructor never
		// assigns it.
		layoutParams.width = width ;
		layoutParams.height = height ;
		apply() ;
		screen.requestLayout() ;
	}

	/**
	 * Lays out the view at its current bounds, makes it visible and then
	 * invalidates it so it can be re-drawn.
	 */

	public synchronized final void apply() {
		// Calling apply also makes the view visible, so placing a hidden view shows it.
		view.layout(left, top, right, bottom) ;
		view.setVisibility(View.VISIBLE) ;
		view.invalidate() ;
}}
