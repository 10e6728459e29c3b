/*
 * Handles any button of the biometric terms dialog the same way: it ticks the remember-user-id
 * checkbox in the given view, resets the stored biometric terms answer through SessionController,
 * and closes the dialog.
 */
package app.rpm.data

import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.fragment.LoginFragment
import org.kp.mdk.kpconsumerauth.controller.SessionController

class BiometricTermsDialogListener(fragment: LoginFragment,
                                   val view: View) : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, which: Int) {
            view.findViewById<CheckBox>(R.id.remember_user_id_checkbox).isChecked = true
            SessionController?.resetBiometricTermsAnswer()
            // di may be null, and then nothing is dismissed.
            di?.dismiss()
        }
}
