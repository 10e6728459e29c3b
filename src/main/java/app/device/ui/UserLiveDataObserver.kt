/*
 * Finishes the successful user step. Once the stored enrollment program arrives, it stops
 * observing, starts a session with a User built from the stored org id, user id and mobile token,
 * and loads program info. A null emission is ignored, and observation continues until a program
 * appears.
 */
package app.device.ui

import androidx.lifecycle.Observer
import com.belnovel.mobile.User
import org.kp.consumer.remotepatientmonitoring.entity.UserEnrollmentProgram
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.RPMUtilFunctions

class UserLiveDataObserver<T>(private val holder: UserApiObserver<*>) :Observer<T> {

    override fun onChanged(result: T) {
        val enrollmentProgram = result as UserEnrollmentProgram?
        KPLog.d("getUserLiveData","Running")
        if(enrollmentProgram != null) {
            // Room emits again when the user table changes; the programs are loaded once.
            holder.screen.userViewModel.userLiveData?.removeObservers(holder.screen)
            val user = User(
                enrollmentProgram.belnovel_org_id,
                enrollmentProgram.belnovel_user_id,
                enrollmentProgram.belnovel_mobile_token)
            RPMUtilFunctions.setOneTouchLogLevel()
            holder.screen.startSession(user)
            KPLog.d("getUserLiveData","$user")
            holder.screen.loadBelnovelProgramInfo(holder.program)
        }
    }
}
