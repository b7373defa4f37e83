package app.core;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Search button of the new location dialog: searches cities for the typed text.
 */
final class TextInputClickListener implements DialogInterface.OnClickListener {

    private LocationPreference owner;
    private EditText input;

    TextInputClickListener(LocationPreference preference, EditText editText) {
        owner = preference;
        input = editText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The text is read when the button is pressed; an empty string is passed on as is.
        LocationPreference.showCitySearch(owner, input.getText().toString());
    }
}
