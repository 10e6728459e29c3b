/*
 * Runs one dialog action chosen by the `which` code given at construction, and ignores the index
 * of the button that was clicked. Code 0 frees the pairing button again. Code 1 handles declining
 * a reading after pairing. Code 2 opens the system location settings. Code 3 opens the reading
 * instructions. Every branch acts on the PairingInstructionActivity passed in, reading its
 * measurementType and programIDToPair and calling its navigation helpers.
 */
package org.kp.consumer.remotepatientmonitoring.activity

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings

import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType
import org.kp.consumer.remotepatientmonitoring.util.KPLog

/**
 * `which` is fixed for each instance, so the activity builds one listener per action (0 to 3); any
 * other value makes onClick do nothing.
 */
class DialogButtonListener(val which: Int, val activity: PairingInstructionActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, button: Int) {
        when (which) {
            0 -> {
                activity.baseDialogCancel
                // Clears isPairing and re-enables the pairing button so the user can start a new
                // pairing attempt.
                activity.resetPairingButton()
            }
            1 -> {
                dialog.dismiss()
                // Diabetes always continues to the completed-reading screen; every other type
                // either opens the program or goes back to device selection.
                when (activity.measurementType) {
                    ProgramMeasurementType.DIABETES -> {
                        KPLog.d(activity.TAG, "Navigating to ReadingCompletedActivity -> DIABETES Program ")

                        val intent = Intent(activity.baseContext, ReadingCompletedActivity::class.java)
                        intent.putExtra("KEY_MEASUREMENT_TYPE", activity.measurementType.typeName)
                        // Request code 100 matches the check in
                        // PairingInstructionActivity.onActivityResult, which closes the pairing
                        // screen when this screen returns RESULT_OK.
                        activity.startActivityForResult(intent, 100)
                    }
                    else -> {
                        // When every measurement type of the program is paired, the program is
                        // opened; otherwise the user goes back to pick the next device for the
                        // same program_id.
                        if (activity.isAllMeasurementTypePaired()) {
                            activity.openWelcomeToProgram()
                            activity.finish()
                        } else {
                            // This assigns the activity's intent property, so later reads of
                            // activity.intent return this SelectDeviceActivity intent.
                            activity.intent = Intent(activity.baseContext, SelectDeviceActivity::class.java)
                            activity.intent.putExtra("program_id", activity.programIDToPair)
                            activity.startActivity(activity.intent)
                            activity.finish()
                        }
                    }
                }
            }
            2 -> {
                // The pairing screen stays open and its button state is unchanged while the user
                // is in the location settings.
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                activity.startActivity(intent)
            }
            3 -> {
                dialog.dismiss()
                val intent = Intent(activity.baseContext, ReadingInstructionActivity::class.java)
                intent.putExtra("KEY_MEASUREMENT_TYPE", activity.measurementType.typeName)
                intent.putExtra("from_pairing", true)
                activity.startActivityForResult(intent, 100)
                activity.finish()
            }
        }
    }
}
