/*
 * Handles each update of the pairing status request. On success it may raise program statuses and
 * then leaves the screen. On failure it either carries on or shows an error dialog, and loading
 * does nothing.
 */
package app.device.ui

import androidx.lifecycle.Observer
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.PairingInstructionActivity
import org.kp.consumer.remotepatientmonitoring.entity.DeviceEntity
import org.kp.consumer.remotepatientmonitoring.entity.Resource
import org.kp.consumer.remotepatientmonitoring.util.Constants
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState

class PairingStatusObserver<T>(private val activity: PairingInstructionActivity, private val entity: DeviceEntity) : Observer<T> {
    override fun onChanged(t: T) {
        // Every observed value must be a Resource, or this cast throws ClassCastException.
        val resource = t as Resource<*>
        when (resource) {
            is Resource.Success -> {
                KPLog.d(activity.TAG, "LoadPairingStatus -> Success")
                // A null ID list skips the status updates but not the navigation below.
                val measurementType = activity.userViewModel.getProgramIdsByMeasurementType(entity.measurementName)

                //While the current status is below 6, set every program of this measurement type to status 5
                if (RPMState.currentStatusID < Constants.INITIAL_DATA_UPLOADED_STATUSID && measurementType != null) {

                    for (programId in measurementType) {
                        // Each ID must be an Int, or the cast throws before the remaining programs
                        // are updated.
                        activity.userViewModel.updateProgramStatus(programId as Int, Constants.DEVICE_ACCOUNT_SYNCED_STATUSID)
                    }
                }
                KPLog.d(activity.TAG, "Changing Status Local to  5-> Program ID" + RPMState.currentProgramID)
                // Navigation runs on every success, whether or not any status was changed.
                activity.navigateAfterPairing()
            }
            is Resource.Failure -> {
                KPLog.d(activity.TAG, "Failure - error at changing status")
                // The message must end in a colon, optional spaces and 304: "Update failed: 304"
                // carries on, "304 Not Modified" shows the dialog.
                if (resource.errorMessage != null && Regex(":\\s*304\$").containsMatchIn(resource.errorMessage)) {//if there is a 304 error at changing status, then go ahead
                    activity.navigateAfterPairing()
                } else {
                    //Else display the error
                    val errorMessage = resource.errorMessage ?: activity.getString(R.string.unkonwn_login_error)
                    activity.displayDialog(errorMessage)
                }
            }
            is Resource.Loading -> {}
        }
    }
}
