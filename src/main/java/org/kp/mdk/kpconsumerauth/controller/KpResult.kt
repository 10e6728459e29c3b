package org.kp.mdk.kpconsumerauth.controller

import org.kp.mdk.kpconsumerauth.model.Result
import org.kp.mdk.kpconsumerauth.model.Session
import org.kp.mdk.kpconsumerauth.model.error.AuthError

/**
 * The outcome of one sign-in request, as the controller's tasks and handlers pass it on.
 */
typealias KpResult = Result<Session, AuthError>
