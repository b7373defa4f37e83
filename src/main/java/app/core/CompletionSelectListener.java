/*
 * Handles a tap in the city-completions list. The tapped index selects an entry, whose name and
 * key are added and saved as the location. It then starts an update and closes the settings
 * activity.
 */
package app.core;

import android.content.DialogInterface;

final class CompletionSelectListener implements android.content.DialogInterface.OnClickListener {

    private ShowCompletionsRunnable owner;

    CompletionSelectListener(ShowCompletionsRunnable runnable) {
        owner = runnable;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is a position in the names list that ShowCompletionsRunnable showed, and entries
        // has the same order, so the same index selects the matching result.
        String name = owner.entries[which].name;
        String key = owner.entries[which].key;
        owner.fetchTask.owner.weatherManager.addLocation(name, key);
        // The location is saved by key rather than by name, and shouldCommit comes from the
        // preference that started the search.
        owner.fetchTask.owner.weatherManager.saveLocation(key, owner.fetchTask.owner.shouldCommit);
        owner.fetchTask.owner.weatherManager.startUpdateThread();
        owner.fetchTask.owner.activity.finish();
    }
}
