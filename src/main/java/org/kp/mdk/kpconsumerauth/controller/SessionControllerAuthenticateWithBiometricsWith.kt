/*
 * Runs a biometric sign-in for the given handler. It calls startActivity, registers a prompt
 * callback through initBiometric, and then shows the dialog in a separate coroutine. When a match
 * succeeds, the user name from getBiometricUserName and the prompt result are used to decrypt the
 * saved password, which is then passed to checkSavedPassword. Cancellations only close the
 * activity. Any other error, or a missing saved user name, reports an AuthError to the handler and
 * then closes the activity.
 */
package org.kp.mdk.kpconsumerauth.controller

import org.kp.mdk.kpconsumerauth.controller.SessionController.activity
import org.kp.mdk.kpconsumerauth.controller.SessionController.checkSavedPassword
import org.kp.mdk.kpconsumerauth.controller.SessionController.getBiometricUserName
import org.kp.mdk.kpconsumerauth.controller.SessionController.initBiometric
import org.kp.mdk.kpconsumerauth.controller.SessionController.showBiometricAuthenticateDialog
import org.kp.mdk.kpconsumerauth.controller.SessionController.startActivity

import androidx.biometric.BiometricPrompt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.kp.kpsecurity.KPSecurity
import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.model.AuthenticationHandler
import org.kp.mdk.kpconsumerauth.model.SignInFrom
import org.kp.mdk.kpconsumerauth.model.error.AuthError

internal suspend fun authenticateWithBiometricsWith(handler: AuthenticationHandler, signInFrom: SignInFrom, username: String?) {
    startActivity()
    initBiometric(false, activity, object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errorCode, errString)
            // When the user cancels, taps the negative button, or the system cancels, the activity
            // is closed and no failure is sent to the handler.
            if (errorCode == BiometricPrompt.ERROR_USER_CANCELED || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                errorCode == BiometricPrompt.ERROR_CANCELED
            ) {
                activity.finish()
            } else {
                handler.failure(AuthError("biometricError", activity.getString(R.string.biometrics_general_error_title),
                    activity.getString(R.string.biometrics_general_error_message)))
                activity.finish()
            }
        }

        // An unrecognised biometric attempt is not reported to the handler; only the superclass
        // method runs.
        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(result)
            // The name comes from getBiometricUserName, not from the username argument, and
            // decryption needs both that name and this result.
            val userName = getBiometricUserName(activity)
            if (userName != null) {
                val decryptedPassword = KPSecurity.biometricDecryptPassword(userName, activity, result)
                checkSavedPassword(decryptedPassword, userName, signInFrom, handler)
            } else {
                // With no saved user name there is no password to decrypt, so a not-saved error is
                // reported before the activity closes.
                handler.failure(AuthError("biometricError", activity.getString(R.string.biometrics_not_saved_title),
                    activity.getString(R.string.biometrics_not_saved_message)))
                activity.finish()
            }
        }
    })

    // The dialog is shown on the main thread
    CoroutineScope(Dispatchers.Main).launch {
        // This runs in a new scope that is not tied to this suspend call, so the function can
        // return before the dialog appears. The callback was already registered above.
        showBiometricAuthenticateDialog(username, handler)
    }
}
