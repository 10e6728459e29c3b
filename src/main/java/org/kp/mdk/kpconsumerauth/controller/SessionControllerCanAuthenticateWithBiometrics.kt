/*
 * Called as a function to report whether biometric sign-in is available, from the saved username
 * and the opt-in flag.
 */
package org.kp.mdk.kpconsumerauth.controller

import org.kp.mdk.kpconsumerauth.controller.SessionController.getBiometricUserName
import org.kp.mdk.kpconsumerauth.controller.SessionController.getPreferenceController
import org.kp.mdk.kpconsumerauth.controller.SessionController.mContext

/**
 * The username is read through SessionController, but the opt-in flag comes from the preference
 * controller.
 */
object SessionControllerCanAuthenticateWithBiometrics : () -> Boolean {
    override fun invoke(): Boolean {
        // True only when a non-empty username is saved and the user has opted in; a null username
        // counts as false.
        return getBiometricUserName(mContext)?.isNotEmpty() == true && getPreferenceController(mContext).getBiometricOptIn()
    }
}
