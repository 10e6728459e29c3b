/*
 * Runs after login to match locally stored data to the account that just signed in. For a
 * different user, the stored user, programs, logs and content are deleted and analytics user info
 * is removed before user info is loaded. For the same user, program info is loaded directly. In
 * both cases the program is then saved as the current user in JSON, the analytics user is set up
 * and filter states are cleared.
 */
package app.device.ui

import com.google.gson.Gson
import org.kp.analytics.core.KPAnalytics
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.LoginScreen
import org.kp.consumer.remotepatientmonitoring.entity.UserEnrollmentProgram
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.RPMUtilFunctions
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState

class LoginUserCheck(val screen: LoginScreen, val program: UserEnrollmentProgram) {

    suspend fun checkUser(){
        val isSameUser = screen.userViewModel.isSameUserLoggingIn(program)
        KPLog.d(screen.TAG,"isSameUser -> $isSameUser")
        if(!isSameUser){
            screen.userViewModel.deleteUser()
            screen.userViewModel.deletePrograms()
            screen.userViewModel.deleteLogEntity()
            screen.userViewModel.deleteContent()
            RPMUtilFunctions.removeUserInfoFromCountly(screen)
            screen.loadBelnovelUserInfo(program)
        }else{
            screen.loadBelnovelProgramInfo(program)
        }
        val json = Gson().toJson(program)
        RPMState.setCurrentUser(json)
        RPMUtilFunctions.setupCountlyUser(program,screen)
        RPMState.clearFilterStates()
        KPAnalytics.recordEvent(screen.getString(R.string.analytics_login_success))
    }
}
