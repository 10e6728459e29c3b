/*
 * A shared stateless listener that closes the dialog for any button.
 */
package app.device.ui

import android.content.DialogInterface

object PairingDialogDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
