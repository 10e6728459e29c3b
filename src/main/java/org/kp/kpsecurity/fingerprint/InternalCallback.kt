package org.kp.kpsecurity.fingerprint

/**
 * Implemented by the caller to receive outcomes from FingerprintUIHandler, which calls each method
 * on the thread that delivers the fingerprint callback.
 */
interface InternalCallback {
    /**
     * This will get call if there is some error in the case of fingerprint recognition
     * @param fingerPrintFailure
     */
    fun onError(fingerPrintFailure: FingerprintUIHandler.FingerPrintFailure?)

    /**
     * This will get call if authentication fails in the moment.
     */
    fun onAuthenticationFailed()

    /**
     * This will get call for various types of the helps.
     * @param helpMsgId
     * @param helpString
     */
    fun onHelp(helpMsgId: Int, helpString: CharSequence?)

    /**
     * This will get call for success in the fingerprint recognition.
     */
    fun onAuthenticated()
}
