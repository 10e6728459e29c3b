/*
 * An error callback for an authentication attempt that tells the event handler an error will be
 * displayed, finishes the login activity, then resumes the waiting coroutine with Err wrapping the
 * error.
 */
package org.kp.mdk.kpconsumerauth.controller

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.kp.mdk.kpconsumerauth.model.Err
import org.kp.mdk.kpconsumerauth.model.error.AuthError

internal class AuthenticateWithErrorHandler(
    private val cont: Continuation<KpResult>
) : (AuthError) -> Unit {
    override operator fun invoke(it: AuthError) {
        SessionController.mEventHandler?.willDisplayError()
        SessionController.activity.finish()
        cont.resume(Err(it))
    }
}
