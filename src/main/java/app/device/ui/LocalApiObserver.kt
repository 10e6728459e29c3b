/*
 * Reacts to the locale API result during login and decides whether the app must be force-updated
 * before login continues. A loading state shows the spinner. A success compares the server's
 * minimum Android version with the installed app version, then either posts the force-update
 * dialog or proceeds to loadProgramsOrUser. A failure proceeds the same way, so a failed check
 * does not block login.
 */
package app.device.ui

import androidx.lifecycle.Observer
import org.kp.consumer.remotepatientmonitoring.activity.LoginScreen
import org.kp.consumer.remotepatientmonitoring.entity.LocaleEntity
import org.kp.consumer.remotepatientmonitoring.entity.Resource
import org.kp.consumer.remotepatientmonitoring.entity.UserEnrollmentProgram
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.RPMUtilFunctions

class LocalApiObserver<T>(val screen: LoginScreen,val program: UserEnrollmentProgram) : UpdateCheckCallback(screen), Observer<T> {

    override fun onChanged(result: T) {
        val response = result as Resource<LocaleEntity?>?
        when(response){
            is Resource.Loading ->{
                screen.showLoadingSpinner(screen, screen.TAG)
            }
            is Resource.Success -> {
                val locale = response.data as LocaleEntity?
                KPLog.d(screen.TAG, "Local API >   $locale")
                val appVersionText = locale!!.userInfo.minVersionAndroid
                // Numeric comparison, part by part; "2.0" against "1.9" is positive
                // and forces an update.
                val comparison: Int = compareVersions(appVersionText, RPMUtilFunctions.getAppVersion())
                if (comparison > 0) {
                    KPLog.d(screen.TAG, "Showing Force Update")
                    screen.dismissLoadingSpinner(screen.TAG)
                    // A finishing activity gets no dialog, and in that case login does not proceed
                    // either.
                    if (!screen.isFinishing) {
                        screen.runOnUiThread(ForceUpdateDialogRunnable(this))
                    }
                }else {
                    KPLog.d(screen.TAG, "Not showing Force Update")
                    screen.loadProgramsOrUser(program)
                }
            }
            is Resource.Failure -> {
                KPLog.d(screen.TAG,"Local API -> Resource.Failure()")
                screen.loadProgramsOrUser(program)
            }
            else -> {}
        }
    }

    /**
     * Returns the sign of a compared with b. Missing parts count as 0, so "1.2" equals "1.2.0".
     */
    private fun compareVersions(a: String, b: String): Int {
        val x = a.split(".")
        val y = b.split(".")
        for (i in 0 until maxOf(x.size, y.size)) {
            // Each part is trimmed and keeps only its leading digits, so "3b" reads as 3. A part
            // with no leading digits, or with too many digits for an Int, reads as 0.
            val p = x.getOrNull(i)?.trim()?.takeWhile { it.isDigit() }?.toIntOrNull() ?: 0
            val q = y.getOrNull(i)?.trim()?.takeWhile { it.isDigit() }?.toIntOrNull() ?: 0
            if (p != q) return p.compareTo(q)
        }
        return 0
    }
}
