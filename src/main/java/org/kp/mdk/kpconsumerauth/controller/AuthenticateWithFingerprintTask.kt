/*
 * Follows the same flow as AuthenticateTask but also passes the fingerprint checkbox value to
 * authenticateWith as a fourth argument. Invoking it stores the handler first. Then, on an IO
 * coroutine, it starts the login activity, stores the returned context, suspends until the
 * continuation is resumed, and sends the KpResult to the client callback.
 */
package org.kp.mdk.kpconsumerauth.controller

import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.kp.mdk.kpconsumerauth.model.AuthenticationHandler
import org.kp.mdk.kpconsumerauth.model.Credentials
import org.kp.mdk.kpconsumerauth.model.LoginMode

internal class AuthenticateWithFingerprintTask(
        private val handler: AuthenticationHandler,
        private val credentials: Credentials,
        private val loginMode: LoginMode,
        private val fingerprintCheckboxValue: Boolean
) : () -> Unit {
    override operator fun invoke() {
        SessionController.authenticationHandler = handler
        CoroutineScope(Dispatchers.IO).launch {
            SessionController.mContext = SessionController.startActivity()
            suspendCoroutine<KpResult> {
                SessionController.authenticateWith(credentials, loginMode, it, fingerprintCheckboxValue)
            }?.let(SessionController::sendResultToClientCallback)
        }
    }
}
