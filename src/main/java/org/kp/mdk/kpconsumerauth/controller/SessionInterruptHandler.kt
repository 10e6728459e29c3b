/*
 * Implements InterruptHandler for one sign-in attempt. It keeps the credentials, login mode and
 * awaiting continuation, so that an interrupt's user response can be processed later, or the
 * waiting attempt cancelled.
 */
package org.kp.mdk.kpconsumerauth.controller

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.kp.mdk.kpconsumerauth.interrupt.AuthInterrupt
import org.kp.mdk.kpconsumerauth.interrupt.InterruptHandler
import org.kp.mdk.kpconsumerauth.model.Credentials
import org.kp.mdk.kpconsumerauth.model.LoginMode
import org.kp.mdk.kpconsumerauth.ui.InterruptProgressHandler

/**
 * An interrupt handler that stores data for use in the interrupt callback.
 */
internal class SessionInterruptHandler(private val credentials: Credentials, private val loginMode: LoginMode, private val cont: Continuation<KpResult>) : InterruptHandler {

    override suspend fun canceled() {
        // Cancels the Job in the suspended caller's coroutine context first, then posts the cancel
        // notice to the main dispatcher.
        cont.context.cancel()
        CoroutineScope(Dispatchers.Main).launch {
            notifyInterruptCanceled()
        }
    }

    override suspend fun processInterrupt(authInterrupt: AuthInterrupt, userResponse: Any) {
        InterruptProgressHandler.showProgressBar(SessionController.activity)

        // The progress bar is shown on the caller's thread before switching. The call inside is
        // the five-argument overload, not this method, and it runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            processInterrupt(userResponse, authInterrupt, credentials, loginMode, cont)
        }
    }

}
