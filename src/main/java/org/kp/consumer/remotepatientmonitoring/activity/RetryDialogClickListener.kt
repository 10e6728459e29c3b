/*
 * Handles the try-again button of a Bluetooth-reset prompt. It puts ReadingInstructionActivity
 * into a resetting state with a spinning icon and status text, then switches Bluetooth off.
 */
package org.kp.consumer.remotepatientmonitoring.activity

import android.content.DialogInterface
import android.view.animation.AnimationUtils
import kotlinx.android.synthetic.main.activity_reading_instruction.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.util.KPLog

class RetryDialogClickListener(private val activity: ReadingInstructionActivity) : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface?, id: Int) {
    // 3 is above RETRY_COUNT_TO_READ_SOFT_MAX (2), so the activity's BLUETOOTH_OFF and READY
    // handlers both act. Later failures count from 3 toward retryLimit 5, allowing two more
    // re-reads before the error state.
    activity.retryCounter = 3
    KPLog.d(activity.logTag, "Dialog Click Try Again -> RETRY_COUNTER = ${activity.retryCounter}")
    dialog?.dismiss()
    // Stops the activity from showing its Bluetooth-off dialog when this deliberate switch-off is
    // broadcast.
    activity.isRetrying = true
    activity.syncing_icon.contentDescription = activity.getString(R.string.resetting_bluetooth)
    activity.syncing_text.text = activity.getString(R.string.resetting_bluetooth)
    val rotateAnimation = AnimationUtils.loadAnimation(activity, R.anim.rotate)
    activity.syncing_icon.startAnimation(rotateAnimation)
    // Turning Bluetooth off lets the OneTouch state listener switch it back on and read again
    GlobalScope.launch(Dispatchers.Main) {
      activity.disableBluetooth()
    }
  }
}
