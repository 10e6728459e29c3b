/*
 * Shows a failed sync on the reading completed screen: an error title, an error icon with its
 * animation stopped, and a dialog offering try again or cancel. Nothing happens while
 * shouldDataBeRead is false.
 */
package app.device.ui

import android.content.DialogInterface
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.ReadingCompletedActivity

class ReadingCompletedSyncErrorRunnable(private val activity: ReadingCompletedActivity) : Runnable {
    override fun run() {
        if (activity.shouldDataBeRead) {
            val mSyncingText = activity.findViewById<TextView>(R.id.syncing_title)
            mSyncingText.text = activity.getString(R.string.error)
            val mSyncingIcon = activity.findViewById<ImageView>(R.id.sync_imageView)
            mSyncingIcon.contentDescription = activity.getString(R.string.sync_error)
            mSyncingIcon.clearAnimation()
            // Unlike the diabetes reset case, the icon's image is swapped for the error drawable.
            mSyncingIcon.setImageResource(R.drawable.error)

            // A visible dialog blocks a second one; a hidden old dialog is replaced in the
            // activity's reference.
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
