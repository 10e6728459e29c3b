/*
 * Handles the result of the biometric prompt used for enrollment. On success or on a non-cancel
 * error, it finishes SessionController.activity and resumes SessionController.sessionCont with the
 * current session as Success. Success first stores the saved credentials encrypted with the
 * authentication result. Cancel-type errors do nothing, so the suspended caller keeps waiting.
 */
package org.kp.mdk.kpconsumerauth.controller

import androidx.biometric.BiometricPrompt
import kotlin.coroutines.resume
import org.kp.kpsecurity.KPSecurity
import org.kp.mdk.kpconsumerauth.model.Success

class EnrollBiometricAuthenticationCallback : BiometricPrompt.AuthenticationCallback() {

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        super.onAuthenticationError(errorCode, errString)
        // Cancellations by the user or the system keep the activity open
        if (errorCode != BiometricPrompt.ERROR_CANCELED && errorCode != BiometricPrompt.ERROR_USER_CANCELED && errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
            SessionController.activity.finish()
            // Enrollment errors also resume with Success. The !! throws when no session is set,
            // and resuming sessionCont a second time throws.
            SessionController.sessionCont.resume(Success(SessionController.session!!))
        }
    }

    override fun onAuthenticationFailed() {
        super.onAuthenticationFailed()
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        super.onAuthenticationSucceeded(result)
        // Encryption needs the result passed to this callback, so it runs before the activity is
        // finished and the caller is resumed.
        KPSecurity.biometricEncryptPassword(SessionController.credentialsToSaveWithBiometrics.username, SessionController.credentialsToSaveWithBiometrics.password, SessionController.activity, result)
        SessionController.activity.finish()
        SessionController.sessionCont.resume(Success(SessionController.session!!))
    }
}
