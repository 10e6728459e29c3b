/*
 * Sets the reading instruction screen to an error state and asks for a Bluetooth reset, with retry
 * through retryBluetoothListener or cancel. It acts only while shouldDataBeRead is true.
 */
package app.device.ui

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.ReadingInstructionActivity

class ReadingInstructionDiabetesResetRunnable(private val activity: ReadingInstructionActivity) : Runnable {
    override fun run() {
        if (activity.shouldDataBeRead) {
            // This screen uses the syncing_text and syncing_icon ids as AppCompat views. If either
            // is missing from the layout, the property write throws.
            val mSyncingText = activity.findViewById<AppCompatTextView>(R.id.syncing_text)
            mSyncingText.text = activity.getString(R.string.error)
            val mSyncingIcon = activity.findViewById<AppCompatImageView>(R.id.syncing_icon)
            mSyncingIcon.contentDescription = activity.getString(R.string.sync_error)
            mSyncingIcon.clearAnimation()

            // A fresh dialog is built only when none is visible, so repeated runs show at most
            // one.
            if (activity.alertDialog == null || !activity.alertDialog!!.isShowing) {
                activity.alertDialog = AlertDialog.Builder(activity).create()
                activity.alertDialog?.setMessage(activity.getString(R.string.reset_bluetooth_diabetes))
                activity.alertDialog?.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.try_again), activity.retryBluetoothListener)
                activity.alertDialog?.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), activity.dialogCancel)
                activity.alertDialog?.show()
            }
        }
    }
}
