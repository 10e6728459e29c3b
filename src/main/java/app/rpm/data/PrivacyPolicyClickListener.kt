/*
 * One stateless listener object serves every view; the clicked view is ignored and the
 * application-wide context from RPMApplication is passed instead.
 */
package app.rpm.data

import android.view.View
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.mdk.kpconsumerauth.controller.SessionController

/**
 * Opens the privacy policy web view from the login screen.
 */
object PrivacyPolicyClickListener : View.OnClickListener {

    override fun onClick(v: View?) {
        SessionController.showPrivacyPolicyWebView(RPMApplication.appContext)
    }
}
