/*
 * Runs a biometric sign-in through SessionController and reports the outcome in data as a
 * Resource. It posts Loading first, then Failure on cancel or error, or Success carrying a
 * UserEnrollmentProgram built from the session user. postValue lets the handler callbacks run on
 * any thread. The error path also records an analytics event, and the success path stores the
 * token and GUID through SessionUtility.
 */
package org.kp.consumer.remotepatientmonitoring.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import org.kp.analytics.core.KPAnalytics
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.Resource
import org.kp.consumer.remotepatientmonitoring.entity.UserEnrollmentProgram
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.SessionUtility
import org.kp.mdk.kpconsumerauth.controller.SessionController
import org.kp.mdk.kpconsumerauth.model.AuthenticationHandler
import org.kp.mdk.kpconsumerauth.model.Session
import org.kp.mdk.kpconsumerauth.model.User
import org.kp.mdk.kpconsumerauth.model.error.AuthError

class BiometricsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Values are posted rather than set, so if the result follows Loading quickly an observer may
     * only ever see the final state.
     */
    var data: MutableLiveData<Resource<UserEnrollmentProgram>> = MutableLiveData()

    fun initBiometrics() {
        data.postValue(Resource.Loading())
        SessionController.authenticateWithBiometrics(null, object: AuthenticationHandler {
            override fun canceled() {
                data.postValue(Resource.Failure("Authentication Cancelled"))
            }

            override fun failure(authError: AuthError) {
                KPLog.d("RPM", "Login failed: " + authError.code + " " + authError.description)

                this@BiometricsViewModel.getApplication<RPMApplication>().let {
                    // A null description is sent as an empty string so that every attribute value
                    // is non-null.
                    KPAnalytics.recordEvent(
                        event = it.getString(R.string.analytics_login_error),
                        attributes = mapOf(
                            "AuthErrorCode" to authError.code,
                            "AuthErrorDesc" to (authError.description ?: "")),
                        type = KPAnalytics.EventType.ERROR
                    )
                }

                // Unlike the analytics attributes, the Failure receives the raw description, which
                // may be null here.
                data.postValue(Resource.Failure(authError.description))
            }

            override fun success(session: Session) {
                KPLog.d("RPM", "Login SUCCESS: ")
                // Skipping a null token keeps toString from storing the literal text "null".
                if (session.token != null) {
                    SessionUtility.storeToken(session.token.toString())
                }
                KPLog.d(
                    "RPM",
                    "guid: " + (session.user?.guid
                        ?: "") + " Region: " + (session.user?.region ?: "")
                )
                val enrollmentProgram = UserEnrollmentProgram()
                val user: User? = session.user
                // A missing user or guid stores an empty string, while enrollmentProgram.guid
                // below stays null.
                SessionUtility.storeGUID( user?.guid ?: "")
                enrollmentProgram.firstName = user?.firstName
                enrollmentProgram.lastName = user?.lastName
                enrollmentProgram.guid = user?.guid
                enrollmentProgram.region = user?.region
                // Success is posted even when session.user is null, with all four fields left
                // null.
                data.postValue(Resource.Success(enrollmentProgram))
            }

        })
    }

    fun isFingerprintAvailable(context: Context) :Boolean =
        SessionController.isBiometricsReadyToUse(context)
}
