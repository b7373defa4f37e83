/*
 * Cancel-button handler for the delete-location dialog. Clicking it runs no code beyond the
 * dismissal that the dialog button already does.
 */
package app.core;

import android.content.DialogInterface;

final class DeleteLocationCancelListener
    implements android.content.DialogInterface.OnClickListener
{

    private DeleteLocationListener owner;

    DeleteLocationCancelListener(DeleteLocationListener listener)
    {
        owner = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
    }
}
