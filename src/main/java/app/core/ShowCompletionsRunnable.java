/*
 * Runs on the UI thread after a city search and shows a titled list of the result display names. A
 * tap goes to CompletionSelectListener, which reads entries and fetchTask back from this object to
 * save the choice. The title text is fetched by reflective getString on a class whose name decode
 * rebuilds from DATA.
 */
package app.core;

import android.content.Context;

import com.gartalin.techdemo.R;

final class ShowCompletionsRunnable implements Runnable {

    /**
     * Input for decode. Bytes 0 to 3 are never read.
     */
    private static final byte[] DATA = {123, 62, -105, 47, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29,
            52, 7, 14, -7, 27, 4};

    final FetchCitiesThread fetchTask;
    /**
     * Same order and length as names, so a list position indexes both arrays.
     */
    final WeatherManager.CityResult entries[];

    private String names[];

    ShowCompletionsRunnable(FetchCitiesThread thread, String displayNames[],
     WeatherManager.CityResult results[]) {
        fetchTask = thread;
        
        names = displayNames;
        entries = results;
    }

    @Override
    public final void run() {
        try {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(fetchTask.owner.getContext());
            Context context = fetchTask.owner.getContext();
            int titleId = R.string.new_location_completions;
            CharSequence charSequence;
            try {
                Object[] args = {titleId};
                // If getString fails through reflection, its own exception is unwrapped and
                // rethrown.
                charSequence = (CharSequence) Class.forName(decode()).getMethod("getString", int.class).invoke(context, args);
            } catch (Throwable e) {
                throw e.getCause();
            }
            builder.setTitle(charSequence);
            // With no results, names is empty and the dialog shows only its title.
            builder.setItems(names, new CompletionSelectListener(this));
            builder.show();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rebuilds a string from the encoded bytes in DATA.
    private static String decode() {
        // Starts at 97. Each later character adds the next byte and subtracts 8. For example, 97
        // followed by byte 21 gives 110. The loop reads data[4] through data[25] for 23
        // characters.
        int index = 0 + 4;
        int pos = 0;
        int value = 97;
        byte[] data = DATA;
        byte[] out = new byte[23];
        if (data == null) {
            value = 22 + 4 - 8;
            index++;
        }
        while (true) {
            out[pos] = (byte) value;
            if (pos == 22) {
                return new String(out, 0);
            }
            byte b = data[index];
            pos++;
            value = value + b - 8;
            index++;
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
