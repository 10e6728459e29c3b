/*
 * Runs a settings screen whose only control set up in code is a biometric login switch. The view
 * model is obtained in onViewCreated, and onResume reads it, so the switch is rebuilt every time
 * the screen returns to the foreground. The switch is shown only when biometric hardware exists,
 * the prompt is ready and the view model reports a fingerprint available. In every other case the
 * label reads as disabled and the switch is removed from the layout. Toggling the switch opts in
 * or out through SessionController.
 */
package org.kp.consumer.remotepatientmonitoring.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.util.preference.PreferenceHelper
import org.kp.consumer.remotepatientmonitoring.viewmodel.BiometricsViewModel
import org.kp.kpsecurity.KPSecurity
import org.kp.mdk.kpconsumerauth.controller.SessionController

class SettingsFragment : Fragment() {
    /**
     * This is assigned in onViewCreated, which runs before onResume, so the read in onResume finds
     * it set.
     */
    lateinit var biometricsViewModel: BiometricsViewModel

    /**
     * The "RPM_PREF" preference file is opened on first access, not when the fragment is built.
     */
    private val settingsPrefs by lazy { PreferenceHelper.customPrefs(RPMApplication.appContext, "RPM_PREF") }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Both device checks must pass before the view model is asked about fingerprints. If
        // either fails, control goes to the outer else branch.
        if (KPSecurity.isBiometricHardwareAvailable(RPMApplication.appContext) && KPSecurity.isBiometricPromptReadyToUse(RPMApplication.appContext)) {
            if (biometricsViewModel.isFingerprintAvailable(RPMApplication.appContext)) {
                requireView().findViewById<TextView>(R.id.biometrics_text).text = getString(R.string.biometrcics)
                requireView().findViewById<Switch>(R.id.biometrics_switch).visibility = View.VISIBLE
                // The checked state is copied from SessionController before the listener is
                // attached. On the first resume, this initial sync therefore does not call opt-in
                // or opt-out.
                requireView().findViewById<Switch>(R.id.biometrics_switch).isChecked = SessionController.canAuthenticateWithBiometrics()
                requireView().findViewById<Switch>(R.id.biometrics_switch).setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) SessionController.biometricOptIn() else SessionController.biometricOptOut()
                }
            } else {
                // Fingerprint is unavailable even though the biometric prompt is ready, so the
                // switch is hidden just as when the hardware is missing.
                requireView().findViewById<TextView>(R.id.biometrics_text).text = getString(R.string.biometrics_disabled)
                requireView().findViewById<Switch>(R.id.biometrics_switch).visibility = View.GONE
            }
        } else {
            requireView().findViewById<TextView>(R.id.biometrics_text).text = getString(R.string.biometrics_disabled)
            requireView().findViewById<Switch>(R.id.biometrics_switch).visibility = View.GONE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ViewModelProvider(this) scopes the view model to this fragment, so each fragment
        // instance gets its own copy.
        biometricsViewModel = ViewModelProvider(this).get(BiometricsViewModel::class.java)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
