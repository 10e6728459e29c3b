/*
 * Handles the programs API result at login. A success whose status is SUCCESS syncs devices with
 * the returned programs, stores them and navigates on. Any other status, or a failure, ends in an
 * error dialog. Loading and null emissions fall into the empty branch and change nothing.
 */
package app.device.ui

import androidx.lifecycle.Observer
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.LoginScreen
import org.kp.consumer.remotepatientmonitoring.entity.Programs
import org.kp.consumer.remotepatientmonitoring.entity.Resource
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.StatusType

class ProgramObserver<T>(val screen: LoginScreen) : Observer<T> {

    override fun onChanged(result: T) {
        val response = result as Resource<Programs?>?
        when (response){
            is Resource.Success -> {
                val programs: Programs = response.data as Programs
                // A transport success can still carry an error status. It is shown as the generic
                // connection error, not as the server's message.
                if(programs.status != StatusType.SUCCESS){
                    KPLog.d(screen.TAG,"Program API -> Else -> $programs")
                    screen.dismissLoadingSpinner(screen.TAG)
                    screen.showErrorDialog(screen.getString(R.string.connection_error))
                } else {
                    KPLog.d(screen.TAG,"Program API -> Success -> $programs")
                    screen.removePairedDevicesFromInactiveProgram(response.data as Programs)
                    screen.insertDevicesWhichDontRequirePairing(response.data as Programs)
                    screen.dismissLoadingSpinner(screen.TAG)
                    screen.userViewModel.insertPrograms(programs)
                    screen.navigateTo(programs)
                }
            }
            is Resource.Failure -> {
                // When there is no error message, the unknown-login-error string is used for both
                // the log line and the dialog.
                KPLog.d(screen.TAG, "Program API -> Resource.Failure -> ${response.errorMessage ?: screen.getString(R.string.unkonwn_login_error)}")
                screen.dismissLoadingSpinner(screen.TAG)
                screen.showErrorDialog(response.errorMessage ?: screen.getString(R.string.unkonwn_login_error))
            }
            else -> {}
        }
    }

}
