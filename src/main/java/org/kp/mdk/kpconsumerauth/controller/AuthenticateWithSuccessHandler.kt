/*
 * A success callback for an authentication attempt that either resumes the waiting coroutine or
 * hands it on. A session with an auth interrupt is passed with the continuation to showInterrupt
 * and is not stored. Otherwise the session is stored, keep-alive starts as logged in, and the
 * user's guid is reported. The flow then either finishes the activity and resumes with Success, or
 * saves the continuation and credentials on SessionController while the biometric terms are shown.
 */
package org.kp.mdk.kpconsumerauth.controller

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.kp.mdk.kpconsumerauth.model.Credentials
import org.kp.mdk.kpconsumerauth.model.LoginMode
import org.kp.mdk.kpconsumerauth.model.Session
import org.kp.mdk.kpconsumerauth.model.Success

internal class AuthenticateWithSuccessHandler(
    private val credentials: Credentials,
    private val loginMode: LoginMode,
    private val cont: Continuation<KpResult>,
    private val fingerprintCheckboxValue: Boolean?
) : (Session) -> Unit {
    override operator fun invoke(session: Session) {
        session.authInterrupt?.let {
                if (it.interruptType.isInterruptMandatory) {
                    // A mandatory interrupt starts keep-alive in the logged-out state. An optional
                    // interrupt starts no keep-alive here.
                    SessionController.keepAliveController.startKeepAlive(isLoggedIn = false)
                }
                SessionController.showInterrupt(it, credentials, loginMode, cont)
        } ?: run {
            SessionController.session = session
            SessionController.keepAliveController.startKeepAlive(isLoggedIn = true)
            SessionController.mEventHandler?.didFindUserID(session.mUser?.guid)

            when {
                // Only an explicit false skips the biometric terms check. Null and true both fall
                // through to shouldShowBiometricTerms.
                fingerprintCheckboxValue != null && fingerprintCheckboxValue != true -> {
                    SessionController.activity.finish()
                    cont.resume(Success(SessionController.session!!))
                }
                SessionController.shouldShowBiometricTerms(credentials) -> {
                    // The continuation is saved rather than resumed, so the coroutine stays
                    // suspended while the terms are shown.
                    SessionController.sessionCont = cont
                    SessionController.credentialsToSaveWithBiometrics = credentials
                    SessionController.showBiometricTermsAndConditions()
                }
                else -> {
                    SessionController.activity.finish()
                    cont.resume(Success(SessionController.session!!))
                }
            }
        }
    }
}
