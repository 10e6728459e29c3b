/*
 * Listener for interrupt and error display, session changes, user ID lookup and biometric terms
 * decisions; all nine methods are abstract.
 */
package org.kp.mdk.kpconsumerauth.model

interface EventHandler {
    fun willDisplayInterrupt()
    fun willFinishDisplayingInterrupt()
    fun willDisplayError()
    fun willFinishDisplayingError()

    fun didUpdateSession(session: Session)
    fun didBecomeUnauthenticated()

    fun didFindUserID(userID: String?)
    fun didAcceptBiometricTerms()
    fun didDeclineBiometricTerms()
}
