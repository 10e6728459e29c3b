/*
 * Supplies the lazy initializer for the activity's SharedPreferences, opening the RPM_PREF file
 * through PreferenceHelper on first access.
 */
package org.kp.consumer.remotepatientmonitoring.activity

import android.content.SharedPreferences

import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.util.preference.PreferenceHelper

object PreferencesInitializer : () -> SharedPreferences {
    override fun invoke(): SharedPreferences = PreferenceHelper.customPrefs(RPMApplication.appContext, "RPM_PREF")
}
