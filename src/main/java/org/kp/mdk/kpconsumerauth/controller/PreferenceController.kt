/*
 * Stores and reads the remember-me username, the biometric username and the biometric opt-in flag
 * in a SharedPreferences instance supplied by the DI component.
 */
package org.kp.mdk.kpconsumerauth.controller

import android.content.Context
import android.content.SharedPreferences
import javax.inject.Inject
import org.kp.mdk.kpconsumerauth.di.DaggerWrapper

class PreferenceController @Inject constructor (context: Context) {
    companion object {
        const val PREFERANCENAME = "kpconsumerauth"
        const val REMEMBERMEUSERNAME = "RememberMeUserName"
        const val BIOMETRICUSERNAME = "BiometricUserName"
        const val BIOMETRICOPTIN = "BiometricTerms"
    }

    /**
     * The constructor context is used only to obtain the component that supplies these
     * preferences.
     */
    val sharedPref: SharedPreferences = DaggerWrapper.getComponent(context).getSharedPreference()

    /**
     * A null username is ignored, which leaves any earlier saved name in place; apply writes the
     * change in the background.
     */
    fun saveRememberMeUserName(username : String?) {
        username?.let {
            sharedPref.edit()?.putString(REMEMBERMEUSERNAME, it)?.apply()
        }
    }

    fun getRememberMeUsername() : String? {
        return sharedPref.getString(REMEMBERMEUSERNAME, null)
    }

    fun removeRememberMeUsername() {
        sharedPref.edit()?.remove(REMEMBERMEUSERNAME)?.apply()
    }

    fun saveBiometricUsername(username: String?) {
        username?.let{
            sharedPref.edit()?.putString(BIOMETRICUSERNAME, it)?.apply()
        }
    }

    /**
     * True once saveBiometricUsername has stored a name, until removeSavedBiometricUsername runs.
     */
    fun savedBiometricUsernameExists() : Boolean {
        return getSavedBiometricUsername() != null
    }

    fun getSavedBiometricUsername() : String?{
        return sharedPref.getString(BIOMETRICUSERNAME, null)
    }

    fun removeSavedBiometricUsername() {
        sharedPref.edit()?.remove(BIOMETRICUSERNAME)?.apply()
    }

    fun saveBiometricOptIn(optedIn : Boolean) {
        sharedPref.edit()?.putBoolean(
            BIOMETRICOPTIN, optedIn)?.apply()
    }

    /**
     * Returns false when the flag was never saved or after removeBiometricOptIn.
     */
    fun getBiometricOptIn() : Boolean {
        return sharedPref.getBoolean(BIOMETRICOPTIN, false)
    }

    fun removeBiometricOptIn() {
        sharedPref.edit()?.remove(BIOMETRICOPTIN)?.apply()
    }
}
