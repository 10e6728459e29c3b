/*
 * Handles a dialog button press for ReadingInstructionActivity: mode 0 opens the program welcome
 * screen, mode 1 clears the retry count, dismisses the dialog and starts a new device read, and
 * any other mode does nothing.
 */
package org.kp.consumer.remotepatientmonitoring.activity

import android.content.DialogInterface
import org.kp.consumer.remotepatientmonitoring.util.KPLog

class ReadingDialogClickListener(
  private val mode: Int,
  private val activity: ReadingInstructionActivity
) : DialogInterface.OnClickListener {
  override fun onClick(
    dialog: DialogInterface?,
    id: Int
  ) {
    when (mode) {
      0 -> {
        KPLog.d(activity.logTag, "Dialog Click Okay/Cancel")
        activity.openWelcomeToProgram()
      }
      1 -> with(activity) {
        retryCounter = 0
        KPLog.d(logTag, "Dialog Click Try Again -> RETRY_COUNTER = $retryCounter")
        dialog?.dismiss()
        initiateReadingFromDevice()
      }
    }
  }
}
