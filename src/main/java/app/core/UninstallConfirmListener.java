/*
 * Yes-button handler for the uninstall dialog. It sends a vire.uninstall_app event whose JSON
 * holds the owner's package name, then finishes the owner's activity.
 */
package app.core;

import android.content.DialogInterface;

import org.json.JSONException;
import org.json.JSONObject;

final class UninstallConfirmListener
    implements android.content.DialogInterface.OnClickListener
{

    private UninstallPreference owner;

    UninstallConfirmListener(UninstallPreference preference)
    {
        owner = preference;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        try{
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("package_name", owner.packageName);
            EventBus.sendTextEvent("vire.uninstall_app", 42, jsonobject.toString());
        }
        catch(JSONException e) { }
        owner.activity.finish();
    }
}
