package org.kp.mdk.kpconsumerauth.controller

object SessionControllerCanAuthenticateWithBiometrics1 : () -> Boolean {
    override fun invoke(): Boolean {
        // True only when a non-empty username is saved and the user has opted in; a null username
        // counts as false.
        return getBiometricUserName(mContext)?.isNotEmpty() == true && getPreferenceController(mContext).biometricOptIn
    }
}
