/*
 * Click handler on the login screen that opens the terms and conditions web view through
 * SessionController, passing the application context. It then clears the password field, so no
 * typed password is left behind when that page opens.
 */
package app.rpm.data

import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.fragment.LoginFragment
import org.kp.mdk.kpconsumerauth.controller.SessionController

class LoginTermsClickListener(val fragment: LoginFragment) : View.OnClickListener {

    override fun onClick(v: View?) {

        SessionController?.showTermsAndConditionsWebView(RPMApplication.appContext)

        // clear the entire password when new page opens
        fragment.requireView().findViewById<AppCompatEditText>(R.id.password_input).text?.clear()

    }
}
