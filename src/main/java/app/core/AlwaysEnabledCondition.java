package app.core;

/**
 * Condition that always reports enabled. The owner is stored but never read here.
 */
final class AlwaysEnabledCondition extends WidgetCallback.Condition {
	private ColorPickerHost owner;
	AlwaysEnabledCondition(ColorPickerHost h) {
		owner = h;
	}
	@Override
	public boolean isEnabled() {
		return true;
	}
}
