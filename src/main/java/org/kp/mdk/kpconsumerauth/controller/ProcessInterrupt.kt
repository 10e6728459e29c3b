/*
 * Sends the user's answer to an authentication interrupt to the repository and routes the outcome.
 * On success it hides the progress bar, pops the interrupt fragments and notifies the event
 * handler on the main thread. It then either shows the next interrupt or retries authentication,
 * passing cont along so the final result reaches the original caller. A failed result shows the
 * interrupt error. An exception thrown while handling either branch is logged and shown as a
 * SYSTEM_ERROR.
 */
package org.kp.mdk.kpconsumerauth.controller

import kotlin.coroutines.Continuation
import org.kp.mdk.kpconsumerauth.model.LoginMode

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.kp.mdk.kpconsumerauth.interrupt.AuthInterrupt
import org.kp.mdk.kpconsumerauth.model.Credentials
import org.kp.mdk.kpconsumerauth.model.Result
import org.kp.mdk.kpconsumerauth.model.Session
import org.kp.mdk.kpconsumerauth.model.error.AuthError
import org.kp.mdk.kpconsumerauth.model.error.HttpErrorCode
import org.kp.mdk.kpconsumerauth.ui.InterruptProgressHandler

suspend fun processInterrupt(
    userResponse: Any,
    authInterrupt: AuthInterrupt,
    credentials: Credentials,
    loginMode: LoginMode,
    cont: Continuation<KpResult>
) {

    // This call sits outside the try, so an exception from the repository propagates to the caller
    // instead of reaching the catch.
    val interruptResult : Result<Session, AuthError>  = SessionController.authRepository.processInterrupt(userResponse, authInterrupt)
    try {
        interruptResult
            .map {
                // The dialogs, the back stack and the app's callbacks belong to the main thread;
                // the requests that follow stay on this one.
                runBlocking(Dispatchers.Main) {
                    InterruptProgressHandler.hideProgressBar()
                    SessionController.popFragments()
                    SessionController.mEventHandler?.willFinishDisplayingInterrupt()
                }
                // A chained interrupt comes first: the user answers it before any new sign-in
                // attempt.
                if (it.authInterrupt != null) {
                    SessionController.showInterrupt(it.authInterrupt!!, credentials, loginMode, cont)
                } else {
                    // A map response can carry changed credential fields, which are merged into
                    // the credentials before signing in again. Any other response type reuses the
                    // original credentials.
                    if (userResponse is HashMap<*, *>) {
                        val updatedCredentials = SessionController.updateUserCredentials(userResponse as HashMap<String, String>, userResponse, credentials)
                        SessionController.authenticateWith(updatedCredentials, loginMode, cont)
                    } else {
                        SessionController.authenticateWith(credentials, loginMode, cont)
                    }
                }
            }
            .mapFailure {
                // the auth interrupt service returned an error
                runBlocking(Dispatchers.Main) {
                    InterruptProgressHandler.hideProgressBar()
                    showInterruptError(it, SessionController.mContext)
                }
            }
    } catch (e: Exception) {
        Log.e(SessionController.tag, "SessionController error $e")
        withContext(Dispatchers.Main) {
            InterruptProgressHandler.hideProgressBar()
            SessionController.mEventHandler?.willDisplayError()
            // The description is e.message, so it is null when the exception carries no message.
            showInterruptError(
                AuthError(code = HttpErrorCode.SYSTEM_ERROR.name, title = "Interrupt Error", description = e.message),
                SessionController.mContext
            )
        }
    }

}
