package app.core;

import android.content.DialogInterface;

/**
 * Handles a picked city: adds it, saves it as the location, refreshes, and closes.
 */
final class CompletionSelectListener implements android.content.DialogInterface.OnClickListener {

    private ShowCompletionsRunnable owner;

    CompletionSelectListener(ShowCompletionsRunnable runnable) {
        owner = runnable;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        // The position indexes entries, which is parallel to the shown names.
        String s = owner.entries[i].name;
        String s1 = owner.entries[i].key;
        owner.fetchTask.owner.weatherManager.addLocation(s, s1);
        // The saved location is the key, not the display name.
        owner.fetchTask.owner.weatherManager.saveLocation(s1, owner.fetchTask.owner.shouldCommit);
        owner.fetchTask.owner.weatherManager.startUpdateThread();
        owner.fetchTask.owner.activity.finish();
    }
}
