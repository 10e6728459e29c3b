/*
 * Called as a function to reset the stored biometric answer through SessionController's preference
 * controller.
 */
package org.kp.mdk.kpconsumerauth.controller

import org.kp.mdk.kpconsumerauth.controller.SessionController.getPreferenceController
import org.kp.mdk.kpconsumerauth.controller.SessionController.mContext

object SessionControllerResetBiometricTermsAnswer : () -> Unit {
    override fun invoke() {
        // Clears both the username and the opt-in, so the terms question is asked again.
        getPreferenceController(mContext).removeSavedBiometricUsername()
        // Both writes go to the same preference controller, one after the other.
        getPreferenceController(mContext).saveBiometricOptIn(false)
    }
}
