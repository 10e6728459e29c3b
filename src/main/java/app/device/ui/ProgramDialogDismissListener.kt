/*
 * Closes the dialog whichever button is pressed, using one shared stateless instance.
 */
package app.device.ui

import android.content.DialogInterface

object ProgramDialogDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
