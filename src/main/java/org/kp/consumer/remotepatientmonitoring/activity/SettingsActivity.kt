/*
 * onCreate sets the layout, sets up the toolbar through BaseActivity and puts a SettingsFragment
 * into settings_container.
 */
package org.kp.consumer.remotepatientmonitoring.activity

import android.os.Bundle
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.fragment.SettingsFragment

/**
 * Hosts the settings screen (biometric sign-in on and off) under a toolbar with a back arrow.
 */
class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        initToolbar()
        // The toolbar's own title is cleared so only the centred title text shows.
        title = null
        // Runs only on a first start: after recreation the fragment manager restores the fragment
        // already in the container, and replacing it would discard that state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.settings_container, SettingsFragment()).commit()
        }
    }
}
