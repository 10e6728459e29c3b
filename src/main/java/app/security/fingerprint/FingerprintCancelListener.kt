/*
 * Handles the fingerprint dialog's cancel button. It saves the current time and the dialog's
 * countdown through KPSecurity, reports a canceled error to the fingerprint callback if one is
 * set, and then dismisses the dialog even when its state is already saved.
 */
package app.security.fingerprint

import android.view.View
import org.kp.kpsecurity.KPSecurity
import org.kp.kpsecurity.fingerprint.FingerprintUIHandler
import org.kp.kpsecurity.fingerprint.ui.FingerprintDialogFragment

class FingerprintCancelListener(private val fragment: FingerprintDialogFragment) :
    View.OnClickListener {
    override fun onClick(view: View) {
        KPSecurity.saveCountDownServiceInfo(
            System.currentTimeMillis(), fragment.countDown,
            view.context.applicationContext
        )
        KPSecurity.fingerPrintCallBack?.onError(FingerprintUIHandler.FingerPrintFailure.FINGERPRINT_ERROR_CANCELED)
        fragment.dismissAllowingStateLoss()
    }

}
