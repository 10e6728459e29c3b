/*
 * Shows a failed sync on the reading instruction screen, with try again through tryAgainListener
 * or cancel through dialogCancel. Nothing happens unless shouldDataBeRead is true.
 */
package app.device.ui

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.ReadingInstructionActivity

class ReadingInstructionSyncErrorRunnable(private val activity: ReadingInstructionActivity) : Runnable {
    override fun run() {
        if (activity.shouldDataBeRead) {
            val mSyncingText = activity.findViewById<AppCompatTextView>(R.id.syncing_text)
            mSyncingText.text = activity.getString(R.string.error)
            val mSyncingIcon = activity.findViewById<AppCompatImageView>(R.id.syncing_icon)
            mSyncingIcon.contentDescription = activity.getString(R.string.sync_error)
            // Only the animation is cleared; the icon's image stays as it was.
            mSyncingIcon.clearAnimation()

            // If a dialog is already showing, this run still changes the text and icon but adds no
            // dialog. Otherwise a new one replaces the activity's reference.
            if (activity.alertDialog == null || !activity.alertDialog!!.isShowing) {
                activity.alertDialog = AlertDialog.Builder(activity).create()
                activity.alertDialog?.setMessage(activity.getString(R.string.sync_unsuccessful_error))
                activity.alertDialog?.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.try_again), activity.tryAgainListener)
                activity.alertDialog?.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), activity.dialogCancel)
                activity.alertDialog?.show()
            }
        }
    }
}
