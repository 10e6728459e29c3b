/*
 * Receives fingerprint authentication outcomes: success, failed match, failure errors, help
 * messages and timer reset.
 */
package org.kp.kpsecurity

import org.kp.kpsecurity.fingerprint.FingerprintUIHandler

interface FingerPrintCallBack {

    fun onAuthenticated()

    fun onAuthenticationFailed()

    fun onError(fingerPrintFailure: FingerprintUIHandler.FingerPrintFailure?)

    fun onHelp(helpMsgId: Int, helpString: CharSequence?)

    fun onResetTimerCompleted()
}
