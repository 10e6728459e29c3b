/*
 * Shows a cancelable alert with the given message over the diabetes graph fragment's activity. It
 * has a single okay button that dismisses it, and each call builds a new untracked dialog.
 */
package app.rpm.data

import android.app.AlertDialog
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.fragment.DiabetesGraphFragment

internal class DiabetesMessageDialogLambda(
    private val fragment: DiabetesGraphFragment,
    private val message: String
) {
    suspend operator fun invoke() {
        AlertDialog.Builder(fragment.activity)
            .setMessage(message).setCancelable(true)
            .setNeutralButton(fragment.getString(R.string.okay), DiabetesDismissListener.instance).show()
    }
}
