/*
 * A task whose invocation stores the client's handler, then on an IO coroutine starts the login
 * activity and suspends until authenticateWith resumes with a KpResult, which goes to the client
 * callback.
 */
package org.kp.mdk.kpconsumerauth.controller

import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.kp.mdk.kpconsumerauth.model.AuthenticationHandler
import org.kp.mdk.kpconsumerauth.model.Credentials
import org.kp.mdk.kpconsumerauth.model.LoginMode

internal class AuthenticateTask(
    private val handler: AuthenticationHandler,
    private val credentials: Credentials,
    private val loginMode: LoginMode
) : () -> Unit {
    override operator fun invoke() {
        // This is assigned before launch, so it is already set when any step inside the coroutine
        // runs.
        SessionController.authenticationHandler = handler
        CoroutineScope(Dispatchers.IO).launch {
            // The context is stored before authenticateWith is called.
            SessionController.mContext = SessionController.startActivity()
            suspendCoroutine<KpResult> { SessionController.authenticateWith(credentials, loginMode, it) }
                ?.let(SessionController::sendResultToClientCallback)
        }
    }
}
