package app.rpm.data

import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import org.kp.analytics.core.KPAnalytics
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.fragment.LoginFragment
import org.kp.mdk.kpconsumerauth.controller.SessionController

/**
 * Opens the registration web view, clears the typed password and records an analytics event.
 */
class LoginRegisterClickListener(val fragment: LoginFragment) : View.OnClickListener {

    override fun onClick(v: View?) {

        /**
         * this call will launch a web view for a person to register in the app
         */
        SessionController?.showRegistrationWebView()

        // clear the entire password when new page opens
        fragment.requireView().findViewById<AppCompatEditText>(R.id.password_input).text?.clear()

        // Recorded after the web view is requested and the password field is cleared.
        KPAnalytics.recordEvent(fragment.getString(R.string.analytics_register))

    }
}
