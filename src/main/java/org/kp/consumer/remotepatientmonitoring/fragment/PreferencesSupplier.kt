/*
 * Supplies the app's "RPM_PREF" shared preferences as a no-argument function through one shared
 * INSTANCE. Each invoke asks PreferenceHelper.customPrefs again using RPMApplication.appContext.
 */
package org.kp.consumer.remotepatientmonitoring.fragment

import android.content.SharedPreferences

import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.util.preference.PreferenceHelper

class PreferencesSupplier : Function0<SharedPreferences?> {
    companion object {
        val INSTANCE: PreferencesSupplier = PreferencesSupplier()
    }

    override fun invoke(): SharedPreferences? {
        return PreferenceHelper.customPrefs(RPMApplication.appContext, "RPM_PREF")
    }
}
