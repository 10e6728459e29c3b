/*
 * Shows a cancelable alert with the given message and a single neutral OK button, whose click is
 * handled by the fragment's dismissListener.
 */
package app.rpm.data

import android.app.AlertDialog
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.fragment.HypertensionGraphFragment

class HypertensionErrorDialog(val fragment: HypertensionGraphFragment,
                              val message: String) {
    fun show() {
        AlertDialog.Builder(fragment.context)
            .setMessage(message)
            .setCancelable(true)
            .setNeutralButton(fragment.getString(R.string.okay), fragment.dismissListener)
            .show()
    }
}
