/*
 * Same as the untitled modal sign-in action, but passes a title to the fragment. The handler is
 * stored on SessionController before the fragment is shown.
 */
package org.kp.mdk.kpconsumerauth.controller

import org.kp.mdk.kpconsumerauth.model.AuthenticationHandler
import org.kp.mdk.kpconsumerauth.ui.ModalSignInFragment

internal class ShowModalSignInWithTitleAction(private val handler: AuthenticationHandler,
                                              private val title: String) : () -> Unit {

    override fun invoke() {
        SessionController.authenticationHandler = handler
        SessionController.showFragment(
                ModalSignInFragment.newInstance(SessionController.mEnvironmentConfig, SessionController.mClientInfo, title))
    }

}
