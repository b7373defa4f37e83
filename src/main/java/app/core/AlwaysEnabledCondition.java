/*
 * Condition whose isEnabled always returns true, whatever the owning preference.
 */
package app.core;

final class AlwaysEnabledCondition extends ConditionSet.Condition {
	private ColorPickerPreference owner;
	AlwaysEnabledCondition(ColorPickerPreference h) {
		owner = h;
	}
	@Override
	public boolean isEnabled() {
		return true;
	}
}
