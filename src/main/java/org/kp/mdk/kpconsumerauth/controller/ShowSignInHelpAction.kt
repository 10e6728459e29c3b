/*
 * Action that builds a sign-in help fragment from SessionController's config and attaches the
 * caller's user-ID listener. The listener is attached before the fragment is handed to
 * SessionController to be shown.
 */
package org.kp.mdk.kpconsumerauth.controller

import org.kp.mdk.kpconsumerauth.ui.OnUserIDFoundListener
import org.kp.mdk.kpconsumerauth.ui.SignInHelpFragment

internal class ShowSignInHelpAction(private val userIDFoundCallback: OnUserIDFoundListener) : () -> Unit {

    override fun invoke() {
        val signInHelpFragment = SignInHelpFragment.newInstance(SessionController.mEnvironmentConfig, SessionController.mClientInfo)

        signInHelpFragment.setOnUserIDFoundListener(userIDFoundCallback)

        SessionController.showFragment(signInHelpFragment)
    }

}
