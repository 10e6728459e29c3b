/*
 * Shows a cancelable alert with the given message over the data fragment's activity, with an okay
 * button that closes it. Nothing stores the dialog, so each call opens a new one.
 */
package app.rpm.data

import android.app.AlertDialog
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.fragment.DataFragment

internal class DataMessageDialogLambda(
    private val fragment: DataFragment,
    private val message: String
) {
    suspend operator fun invoke() {
        AlertDialog.Builder(fragment.activity)
            .setMessage(message).setCancelable(true)
            .setNeutralButton(fragment.getString(R.string.okay), DataDismissListener.instance).show()
    }
}
