/*
 * A settings row for one location, whose click behaviour depends on mode. Modes 0 and 2 save a
 * location key, start an update and finish the activity. Mode 1 opens a name-entry dialog whose
 * Search button goes to TextInputClickListener. showCitySearch starts FetchCitiesThread, which
 * ends in the completions list. In mode 2, onBindView also puts a delete icon in the row that
 * opens DeleteLocationListener's confirmation. The helper classes read the package-private fields
 * directly. Resource lookups go through reflection on a class whose name decode(-1) rebuilds from
 * DATA.
 */
package app.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartalin.techdemo.R;

public final class LocationPreference extends Preference implements Preference.OnPreferenceClickListener {
    /**
     * Read by decode. With offset -1, only bytes 4 through 25 are used.
     */
    private static final byte[] DATA = {76, -24, -40, -45, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14,
            62, -29, -52, -7, -14, 7, -27, -4};

    /**
     * Shared instance from WeatherManager.getInstance, which the listeners and the fetch thread
     * also reach through this field.
     */
    WeatherManager weatherManager;
    private View view;

    /**
     * The activity that is finished once a location is chosen, saved or deleted.
     */
    SettingsActivity activity;
    /**
     * Kept for the delete confirmation message; the constructor does not pass it to setTitle.
     */
    String title;
    private int titleColor;
    boolean shouldCommit;
    /**
     * 0 saves key "0", 1 asks for a new name, and 2 selects or deletes locationName. Any other
     * value makes a click do nothing except return true.
     */
    private int mode;
    String locationName;

    // Shows a progress dialog and starts the city search for the given query.
    static void showCitySearch(LocationPreference preference, String query) {
        try {
            Context context = preference.getContext();
            Context lookupContext = preference.getContext();
            int messageId = R.string.fetch_cities;
            CharSequence charSequence;
            try {
                Object[] args = {messageId};
                charSequence = (CharSequence) Class.forName(decode(-1)).getMethod("getString", int.class)
                        .invoke(lookupContext, args);
            } catch (Throwable e) {
                throw e.getCause();
            }
            // Indeterminate and not cancelable, so the user cannot dismiss the dialog.
            // FetchCitiesThread dismisses it when the search returns.
            ProgressDialog dialog = ProgressDialog.show(context, null, charSequence, true, false);
            new FetchCitiesThread(preference, query, dialog).start();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * context goes only to the Preference superclass. activity is the one stored and later
     * finished.
     */
    public LocationPreference(SettingsActivity context, String title, String locationName, int mode,
     SettingsActivity activity, int titleColor, boolean shouldCommit) {
        super(context);
        
        this.title = title;
        this.locationName = locationName;
        this.mode = mode;
        this.activity = activity;


        setOnPreferenceClickListener(this);
        // Not persistent: a click acts through WeatherManager, and nothing is stored under a
        // preference key.
        setPersistent(false);
        setEnabled(true);
        this.weatherManager = WeatherManager.getInstance();
        this.titleColor = titleColor;
        this.shouldCommit = shouldCommit;
    }

    @Override
    protected final void onBindView(View itemView) {
        try {
            // A null view returns before super.onBindView, so nothing is bound.
            if (itemView == null) {
                return;
            }
            super.onBindView(itemView);
            this.view = itemView;
            ((TextView) itemView.findViewById(android.R.id.title)).setTextColor(this.titleColor);
            // this.view was just assigned from a non-null itemView, so in practice only mode
            // decides this branch.
            if (this.view != null && this.mode == 2) {
                LinearLayout linearLayout = (LinearLayout) this.view.findViewById(android.R.id.widget_frame);
                if (linearLayout == null) {
                    return;
                }
                ImageView imageView = new ImageView(getContext());
                // Existing children are cleared first, so rebinding replaces the icon instead of
                // adding another one each time.
                int childCount = linearLayout.getChildCount();
                if (childCount > 0) {
                    linearLayout.removeViews(0, childCount);
                }
                linearLayout.addView(imageView);
                Context context = getContext();
                Resources resources;
                try {
                    // Reflective getResources with no arguments. Failures are unwrapped to their
                    // cause, as for getString.
                    resources = (Resources) Class.forName(decode(-1)).getMethod("getResources", null).invoke(context, null);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                imageView.setBackgroundColor(resources.getColor(android.R.color.transparent));
                imageView.setOnClickListener(new DeleteLocationListener(this));
                imageView.setImageResource(android.R.drawable.ic_menu_delete);
                linearLayout.setMinimumWidth(0);
                // The right padding is fixed at 24 pixels, because setPadding takes pixels. The
                // other three sides keep their current values.
                linearLayout.setPadding(linearLayout.getPaddingLeft(), linearLayout.getPaddingTop(), 24, linearLayout.getPaddingBottom());
                linearLayout.setVisibility(View.VISIBLE);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        try {
            if (this.mode == 0) {
                // Mode 0 saves the literal key "0" instead of this row's locationName.
                this.weatherManager.saveLocation("0", this.shouldCommit);
                this.weatherManager.startUpdateThread();
                this.activity.finish();
            } else if (this.mode == 1) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
                Context context = getContext();
                int messageId = R.string.new_location_name;
                CharSequence charSequence;
                try {
                    Object[] args = {messageId};
                    charSequence = (CharSequence) Class.forName(decode(-1)).getMethod("getString", int.class)
                            .invoke(context, args);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                builder.setMessage(charSequence);
                EditText editText = new EditText(getContext());
                editText.requestFocus();
                builder.setView(editText);
                // The Search handler receives the EditText so it can read the typed name when
                // clicked.
                builder.setPositiveButton(R.string.search, new TextInputClickListener(this, editText));
                builder.setNegativeButton(android.R.string.cancel, new CancelListener(this));
                builder.show();
            } else if (this.mode == 2) {
                this.weatherManager.saveLocation(this.locationName, this.shouldCommit);
                this.weatherManager.startUpdateThread();
                this.activity.finish();
            }
            // Every mode reports the click as handled.
            return true;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rebuilds a string from the encoded bytes in DATA.
    static String decode(int offset) {
        // offset + 4 is incremented before each read. With -1, out[k] for k ≥ 1 uses data[3 + k],
        // up to data[25]. Any offset of 0 or more reads past the 26-byte array and throws
        // ArrayIndexOutOfBoundsException.
        byte[] data = DATA;
        int index = offset + 4;
        int pos = 0;
        int value = 97;
        byte[] out = new byte[23];
        if (data == null) {
            value = 3 - 23 - 8;
        }
        while (true) {
            int current = pos;
            pos++;
            out[current] = (byte) value;
            if (pos == 23) {
                return new String(out, 0);
            }
            index++;
            // Each byte is subtracted and then 8 more. For example, 97 followed by byte 2 gives
            // 87.
            value = value - data[index] - 8;
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the caught throwable is rethrown unchanged.
        throw (T) thrown;
    }
}
