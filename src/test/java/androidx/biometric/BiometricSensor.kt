/*
 * Test helper that finds the prompt's fragment by its fixed tag and fires the success callback
 * stored in the activity's BiometricViewModel, wrapping the caller's cipher as the crypto object.
 */
package androidx.biometric

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import javax.crypto.Cipher

/** Plays the user's accepted touch on the system prompt of the activity's BiometricPrompt. */
object BiometricSensor {
    fun isPromptShown(activity: FragmentActivity) =
        activity.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment") != null

    fun accept(activity: FragmentActivity, cipher: Cipher) {
        // The lookup is scoped to the activity, so every ViewModelProvider on this activity
        // returns this same instance.
        val callback = ViewModelProvider(activity).get(BiometricViewModel::class.java).clientCallback
        callback.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(
            BiometricPrompt.CryptoObject(cipher), BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
    }
}
