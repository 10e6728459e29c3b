/*
 * Button listener that clears the stored biometric username and opens the system security settings
 * screen. It neither resumes the session continuation nor finishes the activity.
 */
package org.kp.mdk.kpconsumerauth.controller

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings

object OpenSecuritySettingsListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Remove saved username
        SessionController.getPreferenceController(SessionController.activity).removeSavedBiometricUsername()
        // Open Security settings.
        SessionController.activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
    }
}
