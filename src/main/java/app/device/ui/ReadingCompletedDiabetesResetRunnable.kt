/*
 * Sets the reading completed screen to an error state and asks for a Bluetooth reset, with soft
 * retry or cancel. It acts only while shouldDataBeRead is true.
 */
package app.device.ui

import android.content.DialogInterface
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.ReadingCompletedActivity

class ReadingCompletedDiabetesResetRunnable(private val activity: ReadingCompletedActivity) : Runnable {
    override fun run() {
        if (activity.shouldDataBeRead) {
            val mSyncingText = activity.findViewById<TextView>(R.id.syncing_title)
            mSyncingText.text = activity.getString(R.string.error)
            val mSyncingIcon = activity.findViewById<ImageView>(R.id.sync_imageView)
            mSyncingIcon.contentDescription = activity.getString(R.string.sync_error)
            // Only the animation is cleared; unlike the sync error case, the icon's image stays as
            // it was.
            mSyncingIcon.clearAnimation()

            // A new dialog is built only when none exists or the old one is hidden, so repeated
            // runs never stack dialogs.
            if (activity.alertDialog == null || !activity.alertDialog!!.isShowing) {
                activity.alertDialog = AlertDialog.Builder(activity).create()
                activity.alertDialog?.setMessage(activity.getString(R.string.reset_bluetooth_diabetes))
                activity.alertDialog?.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.try_again), activity.softRetryListener)
                activity.alertDialog?.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), activity.dialogCancel)
                activity.alertDialog?.show()
            }
        }
    }
}
