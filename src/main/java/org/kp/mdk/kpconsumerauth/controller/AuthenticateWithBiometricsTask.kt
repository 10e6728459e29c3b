/*
 * A task whose invocation starts biometric sign-in for the given username through
 * SessionController, marking the request as coming from the client and passing the handler along.
 */
package org.kp.mdk.kpconsumerauth.controller

import org.kp.mdk.kpconsumerauth.model.AuthenticationHandler
import org.kp.mdk.kpconsumerauth.model.SignInFrom

internal class AuthenticateWithBiometricsTask(
        private val username: String,
        private val handler: AuthenticationHandler
) : () -> Unit {
    override operator fun invoke() {
        SessionController.authenticateWithBiometricsWith(username, SignInFrom.CLIENT, handler)
    }
}
