/*
 * Input filter that rejects any inserted text containing a character other than a letter, a digit
 * or a space character.
 */
package app.core;

import android.text.InputFilter;
import android.text.Spanned;

final class LetterDigitFilter implements InputFilter {
    private ThemePreference owner;
    LetterDigitFilter(ThemePreference owner) {
        this.owner = owner;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        for (int i = start; i < end; i++) {
            if (!Character.isLetterOrDigit(source.charAt(i)) && !Character.isSpaceChar(source.charAt(i))) {
                // Returning an empty string drops the whole insertion, not only the bad character,
                // so pasting "ab-c" inserts nothing; returning null keeps the source as typed.
                return "";
            }
        }

        return null;
    }
}
