/*
 * A stateless dialog button listener, shared through the INSTANCE field, that only dismisses the
 * dialog, whichever button was pressed.
 */
package app.rpm.ui.fragment.observers

import android.content.DialogInterface

/**
 * Closes the failed-unenroll dialog and leaves the screen as it was.
 */
class CancelButtonListener : DialogInterface.OnClickListener {
    companion object {
        @JvmField
        val INSTANCE = CancelButtonListener()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
