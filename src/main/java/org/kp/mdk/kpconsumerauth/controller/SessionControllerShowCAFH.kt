/*
 * Called as a function to show a new CAFHFragment through SessionController.
 */
package org.kp.mdk.kpconsumerauth.controller

import org.kp.mdk.kpconsumerauth.ui.CAFHFragment

object SessionControllerShowCAFH : () -> Unit {
    override fun invoke() {
        // A new fragment is built on every call.
        CAFHFragment.newInstance().let {
            SessionController.showFragment(it)
        }
    }
}
