/*
 * Called as a function to clear the biometric opt-in flag through SessionController's preference
 * controller.
 */
package org.kp.mdk.kpconsumerauth.controller

import org.kp.mdk.kpconsumerauth.controller.SessionController.getPreferenceController
import org.kp.mdk.kpconsumerauth.controller.SessionController.mContext

object SessionControllerBiometricOptOut : () -> Unit {
    override fun invoke() {
        // Only the opt-in flag is cleared; the saved username is kept.
        getPreferenceController(mContext).saveBiometricOptIn(false)
    }
}
