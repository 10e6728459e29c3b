package org.kp.mdk.kpconsumerauth.controller

import org.kp.mdk.kpconsumerauth.ui.KPWaFragment

/**
 * Action that, when invoked, shows a new KPWaFragment through SessionController.
 */
object ShowKPWaAction : () -> Unit {

    override fun invoke() {
        SessionController.showFragment(KPWaFragment.newInstance())
    }

}
