/*
 * Cancel-button handler for the delete-profile dialog. Clicking it runs no code beyond the
 * dismissal that the dialog button already does.
 */
package app.core;

import android.content.DialogInterface;

final class DeleteProfileCancelListener
    implements android.content.DialogInterface.OnClickListener
{

    private DeleteProfileListener owner;

    DeleteProfileCancelListener(DeleteProfileListener listener)
    {
        owner = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
    }
}
