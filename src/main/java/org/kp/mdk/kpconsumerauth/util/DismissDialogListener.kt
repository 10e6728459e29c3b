/*
 * Closes the dialog whichever button is pressed, ignoring the button index.
 */
package org.kp.mdk.kpconsumerauth.util

import android.content.DialogInterface

class DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
