/*
 * Shows a cancelable alert with the given message and one neutral OK button, whose click is
 * handled by the SpO2 fragment's dismissClickListener.
 */
package app.rpm.data

import android.app.AlertDialog
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.fragment.SpO2GraphFragment

class SpO2GraphErrorDialog(val fragment: SpO2GraphFragment,
                           val message: String) {
        fun show() {
            AlertDialog.Builder(fragment.context)
                    .setMessage(message)
                    .setCancelable(true)
                    .setNeutralButton(fragment.getString(R.string.okay), fragment.dismissClickListener)
                    .show()
        }
}
