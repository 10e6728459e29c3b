package app.device.ui

import android.app.AlertDialog
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.PairingInstructionActivity

/**
 * Shows a pairing error that can only be dismissed, with the cancel action and an OK button.
 */
class ShowErrorDialog(private val activity: PairingInstructionActivity, private val message: String) {

    fun execute() {
        //Set our alert dialog to show the appropriate message
        //Set it as a neutral button since it's only possible action is to be dismissed
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
                .setCancelable(true)
                .setNeutralButton(activity.getString(R.string.okay), PairingDialogDismissListener)
                .show()
    }
}
