/*
 * Action that stores the handler on SessionController, then shows a modal sign-in fragment built
 * from the stored environment config and client info.
 */
package org.kp.mdk.kpconsumerauth.controller

import org.kp.mdk.kpconsumerauth.model.AuthenticationHandler
import org.kp.mdk.kpconsumerauth.ui.ModalSignInFragment

internal class ShowModalSignInAction(private val handler: AuthenticationHandler) : () -> Unit {

    override fun invoke() {
        SessionController.authenticationHandler = handler
        SessionController.showFragment(
                ModalSignInFragment.newInstance(SessionController.mEnvironmentConfig, SessionController.mClientInfo))
    }

}
