/*
 * Logs out the current session through the auth repository, then calls the handler's onCompletion
 * on the main dispatcher.
 */
package org.kp.mdk.kpconsumerauth.controller

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.kp.mdk.kpconsumerauth.model.SignOutHandler

internal fun signOutSession(signOutHandler: SignOutHandler) {
    SessionController.authRepository.logout(SessionController.session)

    CoroutineScope(Dispatchers.Main).launch {
        signOutHandler.onCompletion()
    }
}
