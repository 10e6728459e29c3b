package app.device.ui

import android.app.AlertDialog
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.ProgramDetailsActivity

/**
 * Same as the pairing error dialog, but for the program details screen, with its own dismiss
 * listener.
 */
class ShowProgramErrorDialog(private val activity: ProgramDetailsActivity, private val message: String) {

    fun execute() {
        //Set our alert dialog to show the appropriate message
        //Set it as a neutral button since it's only possible action is to be dismissed
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
                .setCancelable(true)
                .setNeutralButton(activity.getString(R.string.okay), ProgramDialogDismissListener)
                .show()
    }
}
