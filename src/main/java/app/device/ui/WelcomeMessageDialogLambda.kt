/*
 * Shows a cancelable one-button alert with the given message on the welcome activity. The dialog
 * is kept in the activity's alertDialog field, so a new alert is not stacked on one that is still
 * visible.
 */
package app.device.ui

import android.app.AlertDialog
import android.content.DialogInterface
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.WelcomeToProgramActivity

internal class WelcomeMessageDialogLambda(
    private val activity: WelcomeToProgramActivity,
    private val message: String
) {
    suspend operator fun invoke() {
        // A null dialog and a hidden dialog both fail the != true test, so a new one is built. A
        // dialog that is still showing is left alone, and this message is not shown.
        if(activity.alertDialog?.isShowing != true) {
            activity.alertDialog = AlertDialog.Builder(activity).create()
            activity.alertDialog?.setMessage(message)
            activity.alertDialog?.setCancelable(true)
            // The neutral button uses the shared listener, which only dismisses the dialog.
            activity.alertDialog?.setButton(
                DialogInterface.BUTTON_NEUTRAL,
                activity.getString(R.string.okay),
                WelcomeDismissListener.instance
            )
            activity.alertDialog?.show()
        }
    }
}
