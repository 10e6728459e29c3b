/*
 * Suspends the caller until SessionController.authenticateWith resumes the continuation with a
 * KpResult, then passes that result to the client callback.
 */
package org.kp.mdk.kpconsumerauth.controller

import kotlin.coroutines.suspendCoroutine
import org.kp.mdk.kpconsumerauth.model.Credentials
import org.kp.mdk.kpconsumerauth.model.LoginMode

suspend fun authenticateModally(
    credentials: Credentials,
    loginMode: LoginMode
) = suspendCoroutine<KpResult> { SessionController.authenticateWith(credentials, loginMode, it) }
    ?.let { SessionController.sendResultToClientCallback(it) }
