package org.kp.mdk.kpconsumerauth.controller

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.controller.SignInTestSupport.awaitFragment
import org.kp.mdk.kpconsumerauth.controller.SignInTestSupport.drive
import org.kp.mdk.kpconsumerauth.model.Credentials
import org.kp.mdk.kpconsumerauth.model.LoginMode
import org.kp.mdk.kpconsumerauth.ui.AcceptTNCInterruptFragment
import org.kp.mdk.kpconsumerauth.ui.TempPasswordInterruptFragment
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class InterruptsTest {

    @Test
    fun termsAndTemporaryPasswordInterruptsAreAnsweredThenSignInCompletes() {
        val controller = SignInTestSupport.initialize()
        SignInTestSupport.biometrics(false)
        val handler = SignInTestSupport.Handler()
        controller.authenticate(Credentials("newuser", "TempPass1"), LoginMode.MANUAL, handler)

        awaitFragment(AcceptTNCInterruptFragment::class.java)
            .requireView().findViewById<Button>(R.id.accept_tnc_accept_button).performClick()
        val tempPassword = awaitFragment(TempPasswordInterruptFragment::class.java).requireView()
        tempPassword.findViewById<EditText>(R.id.temp_password_new_password).setText("NewPass2")
        tempPassword.findViewById<Button>(R.id.temp_password_submit_button).performClick()
        drive { handler.session != null || handler.error != null }

        assertEquals("G1002", handler.session!!.user!!.guid)
        assertEquals("NewPass2", SignInTestSupport.server.user("newuser").get("password").asString)
        assertTrue(SignInTestSupport.events.contains("willDisplayInterrupt"))
    }
}
