/*
 * Starts the session activity first, because the fragment transaction runs through that activity's
 * fragment manager.
 */
package org.kp.mdk.kpconsumerauth.controller

import androidx.fragment.app.Fragment
import org.kp.mdk.kpconsumerauth.R

suspend fun showFragment(fragment: Fragment) {
    SessionController.startActivity()
    SessionController.activity.supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
}
