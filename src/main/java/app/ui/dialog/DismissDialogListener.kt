/*
 * A single shared listener that dismisses whichever dialog was clicked, launching the dismiss on
 * the main dispatcher instead of running it inline.
 */
package app.ui.dialog

import android.content.DialogInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        CoroutineScope(Dispatchers.Main).launch {
            dialog.dismiss()
        }
    }
}
