/*
 * Invoked as a function to make the user sign in again after biometrics were not saved. It opens
 * SessionController's modal sign-in with a message and, on every path, pops fragments and finishes
 * the activity. A failed sign-in opens a second modal whose handlers only pop fragments.
 */
package org.kp.mdk.kpconsumerauth.controller

import org.kp.mdk.kpconsumerauth.controller.SessionController.activity
import org.kp.mdk.kpconsumerauth.controller.SessionController.getPreferenceController
import org.kp.mdk.kpconsumerauth.controller.SessionController.mContext
import org.kp.mdk.kpconsumerauth.controller.SessionController.popFragments
import org.kp.mdk.kpconsumerauth.controller.SessionController.showModalSignIn

import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.model.AuthenticationHandler
import org.kp.mdk.kpconsumerauth.model.Session
import org.kp.mdk.kpconsumerauth.model.error.AuthError

/**
 * Implementing () -> Unit lets callers run the flow with SessionControllerBiometricOptIn().
 */
object SessionControllerBiometricOptIn : () -> Unit {
    override fun invoke() {
        // The saved username is removed first, so biometric sign-in stays unavailable even if the
        // user cancels the sign-in.
        getPreferenceController(mContext).removeSavedBiometricUsername()
        showModalSignIn(object : AuthenticationHandler {
            override fun success(newSession: Session) {
                // Fragments are popped before the activity is finished.
                popFragments()
                // activity.finish() is used the same way on success and cancel.
                activity.finish()
            }

            // After a failed sign-in a second modal is shown and the activity is finished at once,
            // so none of the second modal's outcomes finish it.
            override fun failure(authError: AuthError) {
                // The second modal shows "Failed to Authenticate" and only pops fragments,
                // whatever the outcome.
                showModalSignIn(object : AuthenticationHandler {
                    override fun success(newSession: Session) {
                        popFragments()
                    }

                    override fun failure(authError: AuthError) {
                        popFragments()
                    }

                    override fun canceled() {
                        popFragments()
                    }
                }, "Failed to Authenticate")
                // Runs right after the second modal is requested, without waiting for it.
                activity.finish()
            }

            override fun canceled() {
                // A cancel ends the flow the same way as a success.
                popFragments()
                activity.finish()
            }
        }, mContext.getString(R.string.biometrics_not_saved_message))
    }
}
