/*
 * Shows an alert dialog on SessionController.activity when biometric enrollment fails; success and
 * cancel do nothing. The InvalidAlgorithmParameterException code offers two buttons: open security
 * settings, or resume the session. Any other code shows a plain OK dialog. What happens next
 * depends on the dismiss listener: the first dialog only finishes the activity, and the second
 * also resumes the waiting session continuation.
 */
package org.kp.mdk.kpconsumerauth.controller

import androidx.appcompat.app.AlertDialog
import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.model.AuthenticationHandler
import org.kp.mdk.kpconsumerauth.model.Session
import org.kp.mdk.kpconsumerauth.model.error.AuthError

class EnrollBiometricAuthenticationHandler : AuthenticationHandler {
    override fun success(newSession: Session) {
    }

    override fun failure(authError: AuthError) {
        when (authError.code) {
            "InvalidAlgorithmParameterException" -> {
                // Either button closes the dialog, so the activity is finished after a click on
                // either one.
                AlertDialog.Builder(SessionController.activity)
                    .setTitle(authError.title)
                    .setMessage(authError.description)
                    .setPositiveButton(R.string.biometrics_needs_fingerprint_postive, OpenSecuritySettingsListener)
                    .setNegativeButton(R.string.biometrics_needs_fingerprint_negative, ResumeSessionListener)
                    .setOnDismissListener(FinishActivityOnDismissListener)
                    .show()
            }
            else -> {
                AlertDialog.Builder(SessionController.activity)
                    .setTitle(authError.title)
                    .setMessage(authError.description)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(FinishAndResumeOnDismissListener)
                    .show()
            }
        }
    }

    override fun canceled() {

    }
}
