/*
 * Click handler for a location row's delete icon. It builds a confirmation message from a string
 * resource plus the preference title, then shows a dialog. OK goes to
 * DeleteLocationConfirmListener and Cancel does nothing. The resource text is fetched by calling
 * getString, through reflection, on a class whose name decode rebuilds from DATA.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.gartalin.techdemo.R;

final class DeleteLocationListener implements android.view.View.OnClickListener {
    /**
     * Input for decode. Reading starts at index 4, so the first four bytes do not affect the
     * result.
     */
    private static final byte[] DATA = {57, 38, -97, 89, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29,
            52, 7, 14, -7, 27, 4};

    final LocationPreference owner;

    DeleteLocationListener(LocationPreference preference) {
        owner = preference;
    }

    @Override
    public final void onClick(View view) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(owner.getContext());
            StringBuilder messageBuilder = new StringBuilder();
            Context context = owner.getContext();
            int messageId = R.string.delete_location;
            String message;
            try {
                Object[] args = {messageId};
                // When invoke fails because getString threw, the exception is an
                // InvocationTargetException, and getCause returns getString's own exception. That
                // cause is thrown here and passed through unchanged by the outer catch.
                message = (String) Class.forName(decode()).getMethod("getString", int.class).invoke(context, args);
            } catch (Throwable e) {
                throw e.getCause();
            }
            // The message is the resource text, a space, owner.title and "?". For example, text
            // "A" and title "B" give "A B?".
            builder.setMessage(messageBuilder.append(message).append(" ").append(owner.title).append("?").toString());
            builder.setPositiveButton(android.R.string.ok, new DeleteLocationConfirmListener(this));
            builder.setNegativeButton(android.R.string.cancel, new DeleteLocationCancelListener(this));
            builder.show();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rebuilds a string from the encoded bytes in DATA.
    private static String decode() {
        // index is incremented before each read, so data[4] sets the second character. Each
        // character is the previous value plus the byte minus 8, starting at 97, and 23 characters
        // are built from data[4] through data[25]. The hibyte-0 String constructor maps each byte
        // to the char with the same unsigned value.
        int index = 3;
        int pos = -1;
        int value = 97;
        byte[] data = DATA;
        byte[] out = new byte[23];
        if (data == null) {
            value = 22 + 97 - 8;
        }
        while (true) {
            index++;
            pos++;
            out[pos] = (byte) value;
            if (pos == 22) {
                return new String(out, 0);
            }
            value = value + data[index] - 8;
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
