/*
 * Connects FingerprintManager authentication events to an icon, two text views, a button and an
 * InternalCallback. The caller first passes the views and callback to build, then calls
 * startListening. The system then reports errors, failures, help or success; each one updates the
 * views and is passed on to the callback. Failed attempts are kept in KPSecurity's stored count,
 * and while that count is below fingerPrintAttempts an error display returns to the hint after
 * 1200 ms. The callback and last failure live in the companion object, so every instance shares
 * them.
 */
package org.kp.kpsecurity.fingerprint

import android.annotation.TargetApi
import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import org.kp.kpsecurity.KPSecurity
import org.kp.kpsecurity.KPSecurityLog

@TargetApi(Build.VERSION_CODES.M)
class FingerprintUIHandler(private val mContext: Context) : FingerprintManager.AuthenticationCallback() {
    private var cancellationSignal: CancellationSignal? = null

    private var mIcon: ImageView? = null
    private var mErrorTextView: TextView? = null
    private var mErrorTextHeading: TextView? = null
    private var mCancel: Button? = null
    /**
     * Set true by stopListening just before it cancels and false by startListening; while true,
     * onAuthenticationError leaves the views and the callback alone.
     */
    var mSelfCancelled: Boolean = false
    private var mIsEnrollingToFingerprint: Boolean = false
    /**
     * Holds the last value read from KPSecurity's stored count; onAuthenticationFailed and both
     * showError overloads refresh it.
     */
    var count: Int = 0

    /**
     * onAuthenticationError maps each FingerprintManager error code it knows to one of these seven
     * constants; any other code becomes null.
     */
    enum class FingerPrintFailure {
        FINGERPRINT_ERROR_HW_UNAVAILABLE, //1
        FINGERPRINT_ERROR_UNABLE_TO_PROCESS, //2
        FINGERPRINT_ERROR_TIMEOUT, //3
        FINGERPRINT_ERROR_NO_SPACE, //4
        FINGERPRINT_ERROR_CANCELED, //5
        FINGERPRINT_ERROR_UNABLE_TO_REMOVE, //6
        FINGERPRINT_ERROR_LOCKOUT //7
    }

    /**
     * Sets the views and the callback on this handler.
     * Always returns null.
     */
    fun build(icon: ImageView?, errorTextView: TextView?, errorTextHeading: TextView?, cancel: Button?, isEnrolling: Boolean, callback: InternalCallback?): FingerprintUIHandler? {
        // mCallback is a companion field, so each call replaces the callback for every handler
        // instance.
        mCallback = callback
        mIcon = icon
        mErrorTextView = errorTextView
        mErrorTextHeading = errorTextHeading
        mCancel = cancel
        mIsEnrollingToFingerprint = isEnrolling
        return null
    }

    /**
     * Called when there is an error during authentication, e.g. a lockout.
     */
    override fun onAuthenticationError(errMsgId: Int, errString: CharSequence) {
        // For example, a lockout code yields FINGERPRINT_ERROR_LOCKOUT, and a code outside the
        // seven listed leaves lastFailure null. The mapping runs even when the error came from our
        // own cancel.
        when (errMsgId) {
            FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE -> 
                    lastFailure = FingerPrintFailure.FINGERPRINT_ERROR_HW_UNAVAILABLE //1
        FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS -> 
                    lastFailure = FingerPrintFailure.FINGERPRINT_ERROR_UNABLE_TO_PROCESS //2
        FingerprintManager.FINGERPRINT_ERROR_TIMEOUT -> 
                    lastFailure = FingerPrintFailure.FINGERPRINT_ERROR_TIMEOUT //3
        FingerprintManager.FINGERPRINT_ERROR_NO_SPACE -> 
                    lastFailure = FingerPrintFailure.FINGERPRINT_ERROR_NO_SPACE //4
        FingerprintManager.FINGERPRINT_ERROR_CANCELED -> 
                    lastFailure = FingerPrintFailure.FINGERPRINT_ERROR_CANCELED //5
        6 -> 
                    lastFailure = FingerPrintFailure.FINGERPRINT_ERROR_UNABLE_TO_REMOVE //6
        FingerprintManager.FINGERPRINT_ERROR_LOCKOUT -> 
                    lastFailure = FingerPrintFailure.FINGERPRINT_ERROR_LOCKOUT //7
        else -> 
                    lastFailure = null
        }
        // After stopListening, the cancel error that follows is dropped here, so no message
        // appears and the callback hears nothing.
        if (!mSelfCancelled) {
            if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                // On lockout, fingerprint is disabled through KPSecurity before the error is shown
                // and reported.
                KPSecurity.disableFingerprint(true, mContext, null)
            }
            showError(errString, mIsEnrollingToFingerprint)
            // build must have run first, or mCallback is null and this throws.
            mCallback!!.onError(lastFailure)
        }
    }

    /**
     * Called when a fingerprint is not recognized.
     */
    override fun onAuthenticationFailed() {
        // The count is read from storage and written back, so it carries over across handler
        // instances. With fingerPrintAttempts 3, a stored 1 becomes 2 and shows the not-recognized
        // message; a stored 2 becomes 3 and shows nothing, but the callback is still told.
        count = KPSecurity.retrieveCount(mContext) + 1
        KPSecurity.updateCount(count, mContext)
        if (count < KPSecurity.fingerPrintAttempts) {
            showError(mIcon!!.resources.getString(R.string.fingerprint_not_recognized), mIsEnrollingToFingerprint)
        }
        mCallback!!.onAuthenticationFailed()
    }

    /**
     * Called with help text, e.g. when the sensor is not clean.
     */
    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence) {
        // Help text is shown like an error, so it gets the same timed return to the hint.
        showError(helpString, mIsEnrollingToFingerprint)
        mCallback!!.onHelp(helpMsgId, helpString)
    }

    /**
     * Called when the fingerprint was recognized.
     */
    @TargetApi(Build.VERSION_CODES.M)
    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {
        // Cancels any pending reset so the hint does not overwrite the success text.
        mErrorTextView!!.removeCallbacks(mResetErrorTextRunnable)
        mIcon!!.setImageResource(R.drawable.ic_fingerprint_success)
        mErrorTextView!!.setTextColor(mContext.getColor(R.color.success_color))
        mErrorTextView!!.text = mContext.getString(R.string.fingerprint_success)

        // Since we are all good here so clearing the counter here
        KPSecurity.resetFingerPrintAttempts(mContext)
        // The callback is delayed 1300 ms so the success state stays visible; it is posted through
        // the icon's view.
        mIcon!!.postDelayed({ mCallback!!.onAuthenticated() }, 1300)
    }

    /**
     * call the fingerprint manager start method here
     * Basically it will start sensing the fingerprint
     * @param cryptoObject
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun startListening(cryptoObject: FingerprintManager.CryptoObject?) {
        // Cleared so that errors from this new session are shown.
        mSelfCancelled = false
        // Each session gets a fresh signal, which stopListening cancels and discards.
        cancellationSignal = CancellationSignal()
        val manager = mContext.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
        try {
            // A SecurityException is only logged; the icon below is still set to the idle image.
            manager.authenticate(cryptoObject, cancellationSignal, 0, this, null)
        } catch (e: SecurityException) {
            KPSecurityLog.e(TAG, "Failed to start listening${KPSecurityLog.getStackTraceString(e)}")
        }
        // Unlike the other methods, this one checks the icon for null, so it can run before build.
        if (mIcon != null) {
            mIcon!!.setImageResource(R.drawable.ic_fp_40px)
        }
    }

    /**
     * Call the fingerprint manager cancel method here
     * It will stop the flow of fingerprint manager
     */
    fun stopListening() {
        // The null check makes repeated calls harmless. mSelfCancelled is set before cancel so the
        // cancel error it causes is suppressed.
        if (cancellationSignal != null) {
            mSelfCancelled = true
            cancellationSignal!!.cancel()
            cancellationSignal = null
        }
    }

    /**
     * Shows the error with the given heading.
     */
    fun showError(error: CharSequence, errorHeading: CharSequence?) {
        // This overload takes the heading as given. It skips the reset when the error equals the
        // too_many_attempts_on_enrolling text, so that message stays on screen.
        mIcon!!.setImageResource(R.drawable.ic_fingerprint_error)
        mErrorTextView!!.text = error
        mErrorTextView!!.setTextColor(
                mErrorTextView!!.resources.getColor(R.color.warning_color, null))
        mErrorTextHeading!!.text = errorHeading
        mCancel!!.text = mCancel!!.resources.getString(R.string.fingerprint_ok)
        // Re-read only, not incremented; onAuthenticationFailed has already added this attempt.
        count = KPSecurity.retrieveCount(mContext)
        if (count < KPSecurity.fingerPrintAttempts && error != mContext.getString(R.string.too_many_attempts_on_enrolling)) {
            // Removing the runnable before posting keeps one reset pending, timed from the latest
            // error.
            mErrorTextView!!.removeCallbacks(mResetErrorTextRunnable)
            mErrorTextView!!.postDelayed(mResetErrorTextRunnable, 1200L)
        }
    }

    /**
     * Returns the views to the idle state: hint text and color, a heading chosen by the enrolling
     * flag, the idle icon, and the button back to the cancel label.
     */
    var mResetErrorTextRunnable: Runnable = object : Runnable {
        override fun run() {
            mErrorTextView!!.setTextColor(mContext.getColor(R.color.hint_color))
            mErrorTextView!!.text = mContext.getString(R.string.fingerprint_hint)

            if (mIsEnrollingToFingerprint) {
                mErrorTextHeading!!.text = mContext.getText(R.string.fingerprint_enroll_description)
            } else {
                mErrorTextHeading!!.text = mContext.getText(R.string.fingerprint_sign_in_description)
            }

            mIcon!!.setImageResource(R.drawable.ic_fp_40px)
            mCancel!!.text = mContext.getString(R.string.fingerprint_cancel)
        }
    }

    /**
     * This overload picks the heading from isEnrolling instead of taking it from the caller.
     */
    fun showError(error: CharSequence, isEnrolling: Boolean) {
        mIcon!!.setImageResource(R.drawable.ic_fingerprint_error)
        // The OS text is swapped for the sign-in message only when it matches
        // too_many_attempts_os_error and the user is not enrolling.
        if (error == mContext.getString(R.string.too_many_attempts_os_error) && !isEnrolling) {
            mErrorTextView!!.setText(R.string.too_many_attempts_on_sign_in)
        } else {
            mErrorTextView!!.text = error
        }
        mErrorTextView!!.setTextColor(
                mErrorTextView!!.resources.getColor(R.color.warning_color, null))
        if (isEnrolling) {
            mErrorTextHeading!!.text = mErrorTextView!!.resources.getText(R.string.fingerprint_enroll_description)
        } else {
            mErrorTextHeading!!.text = mErrorTextView!!.resources.getText(R.string.fingerprint_sign_in_description)
        }
        mCancel!!.text = mCancel!!.resources.getString(R.string.fingerprint_ok)
        count = KPSecurity.retrieveCount(mContext)
        // With fingerPrintAttempts 5 and a stored count of 5, no reset is posted and the error
        // stays visible.
        if (count < KPSecurity.fingerPrintAttempts) {
            mErrorTextView!!.removeCallbacks(mResetErrorTextRunnable)
            mErrorTextView!!.postDelayed(mResetErrorTextRunnable, 1200L)
        }
    }

    companion object {
        const val TAG = "FingerprintUIHandler"

        private var mCallback: InternalCallback? = null

        /**
         * Set on every error, including self-cancelled ones, and handed to onError.
         */
        private var lastFailure: FingerPrintFailure? = null
    }
}
