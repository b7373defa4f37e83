/*
 * Menu click handler that starts the given activity class from the stored context through the
 * host's startActivity. The intent carries settings_key set to main, and the handler always
 * reports the click as consumed.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

final class SettingsLaunchListener implements MenuItem.OnMenuItemClickListener {

    private AppHost host;

    private Context context;

    private Class activityClass;

    SettingsLaunchListener(AppHost appHost, Context context, Class cls) {
        this.host = appHost;
        this.context = context;
        this.activityClass = cls;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        Intent intent = new Intent(this.context, this.activityClass);
        intent.putExtra("settings_key", "main");
        this.host.startActivity(intent);
        return true;
    }
}
