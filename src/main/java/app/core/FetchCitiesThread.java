/*
 * Worker thread for one city search. It runs the query through the owner's WeatherManager and
 * copies each result's display name. It then dismisses the progress dialog and posts a
 * ShowCompletionsRunnable to the UI thread with both arrays.
 */
package app.core;

import android.app.ProgressDialog;

final class FetchCitiesThread extends Thread {

    final LocationPreference owner;
    private String query;
    private ProgressDialog dialog;

    FetchCitiesThread(LocationPreference preference, String query, ProgressDialog progressDialog) {
        owner = preference;
        
        this.query = query;
        dialog = progressDialog;
    }

    @Override
    public final void run() {
        // The search runs on this thread, not on the UI thread that showed the progress dialog.
        WeatherManager.CityResult[] results = owner.weatherManager.searchCities(query);
        String[] names = new String[results.length];
        int j = 0;
        int count = results.length;
        // j always equals i, so names[k] is the display name of results[k].
        // CompletionSelectListener depends on that index match. An empty result gives an empty
        // list.
        for (int i = 0; i < count; i++) {
            names[j] = results[i].displayName;
            j++;
        }

        dialog.dismiss();
        owner.activity.runOnUiThread(new ShowCompletionsRunnable(this, names, results));
    }
}
