/*
 * Condition whose isAvailable returns true on every call, whatever view it was built with.
 */
package app.core;

final class AlwaysAvailableCheck extends ConditionSet.Condition {

    private ColorPickerView view;

    AlwaysAvailableCheck(ColorPickerView previewView) {
        this.view = previewView;
    }

    @Override
    public final boolean isAvailable() {
        return true;
    }
}
