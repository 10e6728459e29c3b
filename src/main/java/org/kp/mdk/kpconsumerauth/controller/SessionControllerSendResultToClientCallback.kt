/*
 * Sends a sign-in result to the shared authenticationHandler. On success the session goes to the
 * handler. On any failure the shared session is cleared, and the error code decides whether a PEM,
 * CAFH or KPWa screen opens or the error is passed to the handler.
 */
package org.kp.mdk.kpconsumerauth.controller

import org.kp.mdk.kpconsumerauth.controller.SessionController.authenticationHandler
import org.kp.mdk.kpconsumerauth.controller.SessionController.session
import org.kp.mdk.kpconsumerauth.controller.SessionController.showCAFH
import org.kp.mdk.kpconsumerauth.controller.SessionController.showKPWa
import org.kp.mdk.kpconsumerauth.controller.SessionController.showPEM

import org.kp.mdk.kpconsumerauth.model.Result
import org.kp.mdk.kpconsumerauth.model.Session
import org.kp.mdk.kpconsumerauth.model.error.AuthError
import org.kp.mdk.kpconsumerauth.model.error.BusinessErrorCode

/**
 * A null result triggers no handler call and no screen.
 */
internal fun sendResultToClientCallback(result: Result<Session, AuthError>?) {
    result?.map {
        authenticationHandler.success(it)
    }?.mapFailure {
        // The session is cleared before the code is checked, so it is also cleared for failures
        // that open a screen.
        session = null
        when (it.code) {
            BusinessErrorCode.PEM.name -> {
                // If a PEM error carries no user, no screen is shown and the handler is not
                // called.
                it.user?.let { user ->
                    showPEM(user)
                }
            }
            BusinessErrorCode.CAFH.name -> {
                showCAFH()
            }
            BusinessErrorCode.WAMSG.name -> {
                showKPWa()
            }
            else -> authenticationHandler.failure(AuthError(it.code, it.title, it.description))
        }
    }
}
