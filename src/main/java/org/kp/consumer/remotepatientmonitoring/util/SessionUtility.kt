/*
 * Keeps the signed-in user's GUID and token in a private preference file and wires a sign-out
 * action onto a TextView. Both values go through PreferenceHelper's set and get extensions on one
 * lazily opened SharedPreferences, and the getters return an empty string when nothing is stored.
 */
package org.kp.consumer.remotepatientmonitoring.util

import android.content.Context
import android.content.SharedPreferences
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.util.preference.PreferenceHelper
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import org.kp.mdk.kpconsumerauth.controller.SessionController
import org.kp.mdk.kpconsumerauth.model.SignOutHandler

object SessionUtility {

    /**
     * Opened on first access, so RPMApplication.appContext must already be set when any method
     * here first runs.
     */
    private val sharedPref: SharedPreferences by lazy {
        PreferenceHelper.customPrefs(
            RPMApplication.appContext,
            "RPM_PREF"
        )
    }


    fun storeGUID(guID : String){
        with(PreferenceHelper) { sharedPref.set("GUID", guID) }
    }

    fun getGUID(): String {
        // The elvis operator turns a null result from get into an empty string, so callers never
        // see null.
        return with(PreferenceHelper) { sharedPref.get<String>("GUID", "") } ?: ""
    }

    fun storeToken(token : String){
        with(PreferenceHelper) { sharedPref.set("TOKEN_NAME", token) }

    }

    fun getToken(): String {
        return with(PreferenceHelper) { sharedPref.get<String>("TOKEN_NAME", "") } ?: ""
    }

    /**
     * SignOut Functionality
     */
    fun singOutUtil(context: Context, signOut: TextView) {
        // Nothing runs until the click: it first clears the first-time-init flag, then starts
        // sign-out on the main dispatcher. The completion callback only logs and changes no UI.
        signOut.setOnClickListener {

            RPMState.setFirstTimeInit(false)

            KPLog.d("BaseActivity", "Clicking Sign Out Button")
            CoroutineScope(Dispatchers.Main).launch {
                SessionController.signOut(object : SignOutHandler {
                    override fun onCompletion() {
                        KPLog.d("BaseActivity", "Sign Out Complete")
                    }
                })
            }
        }
    }
}
