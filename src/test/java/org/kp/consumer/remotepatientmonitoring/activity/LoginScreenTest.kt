package org.kp.consumer.remotepatientmonitoring.activity

import android.view.View
import android.widget.Button
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.kp.consumer.remotepatientmonitoring.AppStartTestRunner
import org.kp.consumer.remotepatientmonitoring.AppTestSupport
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.robolectric.RuntimeEnvironment

/** The app from its manifest's launcher: RPMApplication, LoginScreen and the login chain. */
@RunWith(AppStartTestRunner::class)
class LoginScreenTest {
    @Before
    fun start() = AppTestSupport.start()

    @After
    fun stop() = AppTestSupport.stop()

    @Test
    fun appStartsAtTheLoginForm() {
        assertTrue(RuntimeEnvironment.getApplication() is RPMApplication)
        val login = AppTestSupport.launch()
        assertTrue(login is LoginScreen)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.user_id_input).visibility)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.password_input).visibility)
        assertTrue(login.findViewById<Button>(R.id.sign_in_button).isShown)
    }

    @Test
    fun signInOpensTheEnrollmentListForAPendingProgram() {
        val next = AppTestSupport.signIn(AppTestSupport.launch(), "rpmuser", "Passw0rd!")
        assertTrue(next.javaClass.name, next is EnrollmentWelcomeActivity)
    }
}
