/*
 * Handles the user API result at login and routes on the status inside a successful response. The
 * two invalid-registration statuses open the enrollment welcome screen. SUCCESS copies the account
 * identifiers into the program, stores it and chains to UserLiveDataObserver. Any other status, or
 * a transport failure, shows an error dialog. The spinner is dismissed on every branch except
 * SUCCESS, where it stays up while the next step runs.
 */
package app.device.ui

import androidx.lifecycle.Observer
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.LoginScreen
import org.kp.consumer.remotepatientmonitoring.entity.Resource
import org.kp.consumer.remotepatientmonitoring.entity.User
import org.kp.consumer.remotepatientmonitoring.entity.UserEnrollmentProgram
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.StatusType

class UserApiObserver<T>(val screen: LoginScreen,val program: UserEnrollmentProgram) : Observer<T> {

    override fun onChanged(result: T) {
        val response = result as Resource<User?>?
        when(response){
            is Resource.Success -> {
                val user: User = response.data as User

                when(user.status) {

                    StatusType.INV_KP_REG_VAL -> {
                        KPLog.d(screen.TAG,"User API -> INV_KP_REG_VAL -> $user")
                        screen.dismissLoadingSpinner(screen.TAG)
                        screen.openEnrollmentWelcome(true)
                    }

                    StatusType.INV_VAL_MEMBER -> {
                        KPLog.d(screen.TAG,"User API -> INV_VAL_MEMBER -> $user")
                        screen.dismissLoadingSpinner(screen.TAG)
                        screen.openEnrollmentWelcome(true)
                    }

                    StatusType.SUCCESS -> {
                        KPLog.d(screen.TAG, "User API -> Success -> $user")
                        // These four fields are set on the program before insertUser(program), so
                        // the stored program includes them. UserLiveDataObserver later reads the
                        // org id, user id and token back from it.
                        program.belnovel_org_id = user.userInfo.belnovelOrgId
                        program.belnovel_user_id = user.userInfo.belnovelUserId
                        program.belnovel_user_uid = user.userInfo.belnovelUserUid
                        program.belnovel_mobile_token = user.userInfo.belnovelMobileToken
                        screen.userViewModel.insertUser(program)
                        screen.userViewModel.getUser()
                        val userLiveData = screen.userViewModel.userLiveData
                        // The observer is bound to the screen's lifecycle, and it receives this
                        // observer so it can reach screen and program.
                        userLiveData?.observe(screen, UserLiveDataObserver<UserEnrollmentProgram?>(this))
                    }

                    else -> {
                        KPLog.d(screen.TAG, "User API -> Error -> ${user}")
                        screen.dismissLoadingSpinner(screen.TAG)
                        // Unrecognised statuses use the server's status description as the dialog
                        // message.
                        screen.showErrorDialog(user.statusDesc)
                    }
                }
            }
            is Resource.Failure -> {
                KPLog.d(screen.TAG, "User API -> Resource.Failure -  ${response.errorMessage ?: screen.getString(R.string.unkonwn_login_error)}")
                screen.dismissLoadingSpinner(screen.TAG)
                screen.showErrorDialog(response.errorMessage ?: screen.getString(R.string.unkonwn_login_error))
            }
            else -> {}
        }
    }

}
