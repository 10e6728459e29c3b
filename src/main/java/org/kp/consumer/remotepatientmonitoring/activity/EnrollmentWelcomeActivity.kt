/*
 * Fills the enrollment screen with one of two panels, chosen by the allProgramsAreInactive extra.
 * In the inactive case, the last six characters of the message become a blue link that opens the
 * current environment's web URL. Otherwise the pending programs list is bound to an EnrollAdapter.
 * When that list is non-empty, the screen also stores a timestamp keyed by user GUID plus program
 * ID. It then reschedules alarm notifications with IDs 3000, 3001 and 3002, cancelling each one
 * before it may be set again.
 */
package org.kp.consumer.remotepatientmonitoring.activity

import android.app.AlarmManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Date
import kotlin.Lazy
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.adapter.EnrollAdapter
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.environment.KPEnvironmentManager
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.util.RPMUtilFunctions
import org.kp.consumer.remotepatientmonitoring.util.preference.PreferenceHelper
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import org.kp.consumer.remotepatientmonitoring.util.toLocalTimeinMillis
import org.kp.consumer.remotepatientmonitoring.viewmodel.UserViewModel

/** Shows the user's pending programs, or a message with a link when all programs are inactive. */

class EnrollmentWelcomeActivity : BaseActivity() {

    /**
     * The tag is passed to dismissLoadingSpinner so the call can be matched to its caller.
     */
    private var logTag = "EnrollmentWelcomeActivity"
    private val kpEnvironmentManager = KPEnvironmentManager

    private val userViewModelLazy: Lazy<UserViewModel> = lazy {
        Injection.createUserViewModel(this)
    }

    private fun getUserViewModel(): UserViewModel {
        return userViewModelLazy.value
    }

    /**
     * The "RPM_PREF" preferences are opened from the application context on first access only.
     */
    protected val sharedPrefsLazy: Lazy<SharedPreferences> = lazy {
        PreferenceHelper.customPrefs(RPMApplication.appContext, "RPM_PREF")
    }

    /**
     * The overridden onCreate is called whenever the activity is started
     *
     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enrollment)
        activateToolbarWithDrawableMenuNoButton()
        dismissLoadingSpinner(logTag)

        // A missing extra counts as false, so the pending-programs panel is the default.
        if (intent.getBooleanExtra("allProgramsAreInactive", false)) {
            findViewById<ConstraintLayout>(R.id.enroll_list).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.empty_enroll).visibility = View.VISIBLE

            val ss = SpannableString(getString(R.string.welcome_no_programs))
            val clickableSpan: ClickableSpan = object : ClickableSpan() {
                override fun onClick(textView: View) {
                    val url = kpEnvironmentManager.currentEnvironment?.webURL
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(i)
                }
            }
            // Both spans cover the last six characters, so the string resource must be at least
            // six characters long or setSpan gets a negative start.
            ss.setSpan(clickableSpan, ss.length - 6, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            val colorSpan = ForegroundColorSpan(ContextCompat.getColor(baseContext, R.color.kp_blue))
            ss.setSpan(colorSpan, ss.length - 6, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            findViewById<TextView>(R.id.empty_sub_heading).apply {
                // LinkMovementMethod is required for the ClickableSpan to receive taps.
                movementMethod = LinkMovementMethod.getInstance()
                text = ss
            }
        } else {
            findViewById<ConstraintLayout>(R.id.enroll_list).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.empty_enroll).visibility = View.GONE
            val pendingPrograms = getUserViewModel().getPendingPrograms()
            if (pendingPrograms != null && pendingPrograms.isNotEmpty()) {
                // The key is the user GUID concatenated with the current program ID, and the value
                // is the current time as returned by toLocalTimeinMillis.
                PreferenceHelper.set(
                        sharedPrefsLazy.value,
                        RPMState.currentUser.guid + RPMState.currentProgramID,
                        Date().toLocalTimeinMillis())

                val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager

                // Cancelling before initialising leaves one scheduled notification for ID 3000
                // each time this screen is created.
                RPMUtilFunctions.cancelNotification(alarmManager, this, 3000)
                RPMUtilFunctions.initNotification(alarmManager, this, 3000)

                // ID 3001 is always cancelled but is re-armed only when the consent or
                // device-account-sync query returns a non-empty result.
                RPMUtilFunctions.cancelNotification(alarmManager, this, 3001)
                val patientConsentOrDeviceAccountSync = getUserViewModel().getPatientConsentOrDeviceAccountSync()
                if (patientConsentOrDeviceAccountSync != null &&
                        patientConsentOrDeviceAccountSync.isNotEmpty()) {
                    RPMUtilFunctions.initNotification(alarmManager, this, 3001)
                }

                // ID 3002 follows the same pattern, re-armed only when the initial-data-upload
                // query is non-empty.
                RPMUtilFunctions.cancelNotification(alarmManager, this, 3002)
                val initialDataUploadProgramExist = getUserViewModel().getIntialDataUploadProgramExist()
                if (initialDataUploadProgramExist != null &&
                        initialDataUploadProgramExist.isNotEmpty()) {
                    RPMUtilFunctions.initNotification(alarmManager, this, 3002)
                }
            }

            findViewById<RecyclerView>(R.id.program_list_rv).apply {
                layoutManager = LinearLayoutManager(this@EnrollmentWelcomeActivity)
                // The adapter receives pendingPrograms even when it is null or empty, because the
                // notification block above does not guard this binding.
                adapter = EnrollAdapter(pendingPrograms, this@EnrollmentWelcomeActivity)
            }
        }

        // Runs for both panels, after the visible content is set.
        initSlideMenuWithUserAndProgram()
    }
}
