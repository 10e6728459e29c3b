package org.kp.mdk.kpconsumerauth.controller

import org.kp.mdk.kpconsumerauth.ui.SelfRegisterFragment

/**
 * Action that shows a self-registration fragment built from SessionController's environment config
 * and client info.
 */
object ShowRegistrationWebViewAction : () -> Unit {

    override fun invoke() {
        SessionController.showFragment(SelfRegisterFragment.newInstance(SessionController.mEnvironmentConfig, SessionController.mClientInfo))
    }

}
