/*
 * Click handler that asks whether to delete a profile. It builds the message from a string
 * resource and the ThemePreference title, then shows a dialog. OK is handled by
 * ProfileDeleteListener and Cancel does nothing. The resource text comes from a reflective
 * getString call on a class whose name decode rebuilds from DATA.
 */
package app.core;

import android.content.Context;
import android.view.View;

import com.gartalin.techdemo.R;

final class DeleteProfileListener implements android.view.View.OnClickListener {

    /**
     * Input for decode. Only bytes 4 through 25 are read, and the first four are ignored.
     */
    private static final byte[] DATA = {112, 57, -17, -13, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14,
            62, -29, -52, -7, -14, 7, -27, -4};

    final ThemePreference owner;

    DeleteProfileListener(ThemePreference preference)
    {
        owner = preference;
    }

    @Override
    public final void onClick(View view)
    {
        try
        {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(owner.getContext());
            StringBuilder messageBuilder = new StringBuilder();
            Context context = owner.getContext();
            int messageId = R.string.delete_profile;
            String message;
            try
            {
                Object[] args = {messageId};
                // Reflective call on the context. If getString throws, the
                // InvocationTargetException is unwrapped to getString's own exception and rethrown
                // by the outer catch.
                message = (String) Class.forName(decode()).getMethod("getString", int.class).invoke(context, args);
            }
            catch(Throwable e)
            {
                throw e.getCause();
            }
            // The message reads: resource text, a space, the owner's title, then "?".
            builder.setMessage(messageBuilder.append(message).append(" ").append(owner.title).append("?").toString());
            builder.setPositiveButton(android.R.string.ok, new ProfileDeleteListener(this));
            builder.setNegativeButton(android.R.string.cancel, new DeleteProfileCancelListener(this));
            builder.show();
        }
        catch(Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    // Rebuilds a string from the encoded bytes in DATA.
    private static String decode()
    {
        // Starts at 97. Each later character subtracts the next byte and then 8. For example, a
        // previous value of 97 and a byte of 2 give 87. The loop stops after writing out[22],
        // having read data[4] through data[25].
        int index = 4;
        byte[] data = DATA;
        int pos = 0;
        int value = 97;
        byte[] out = new byte[23];
        if(data == null)
        {
            index++;
            value = 97 - 22 - 8;
        }
        while(true)
        {
            out[pos] = (byte) value;
            if(pos == 22)
            {
                return new String(out, 0);
            }
            byte b = data[index];
            pos++;
            index++;
            value = value - b - 8;
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
