/*
 * Shows a cancelable alert dialog on the weight graph fragment's context with the given message
 * and one neutral okay button, whose click goes to the fragment's dismissListener.
 */
package app.rpm.data

import android.app.AlertDialog
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.fragment.WeightGraphFragment

class ShowWeightMessage(private val fragment: WeightGraphFragment, private val message: String) {
    suspend operator fun invoke() {
        AlertDialog.Builder(fragment.context)
            .setMessage(message)
            .setCancelable(true)
            .setNeutralButton(fragment.getString(R.string.okay), fragment.dismissListener)
            .show()
    }
}
