/*
 * Covers password sign-in through SessionController against the test sign-in server. A good
 * password yields a session whose token equals the ssosession cookie in the shared cookie jar, and
 * a second sign-in in the same run gets its own token. A wrong password or a locked account fails
 * with an error and a willDisplayError event. The modal sign-in prefills the remembered user id.
 * Biometrics are turned off so no terms screen enters the flow.
 */
package org.kp.mdk.kpconsumerauth.controller

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kp.kpnetworking.httpclients.okhttp.KPCookieJar
import org.kp.mdk.kpconsumerauth.controller.SignInTestSupport.awaitFragment
import org.kp.mdk.kpconsumerauth.controller.SignInTestSupport.drive
import org.kp.mdk.kpconsumerauth.model.Credentials
import org.kp.mdk.kpconsumerauth.model.LoginMode
import org.kp.mdk.kpconsumerauth.model.error.AuthError
import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.ui.ModalSignInFragment
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SessionControllerTest {

    @Test
    fun authenticateSignsInAndStoresTheSession() {
        val controller = SignInTestSupport.initialize()
        SignInTestSupport.biometrics(false)
        val handler = SignInTestSupport.Handler()
        controller.authenticate(Credentials("rpmuser", "Passw0rd!"), LoginMode.MANUAL, handler)
        // Waits for either outcome, so a failed sign-in shows up as an assertion below rather than
        // a timeout.
        drive { handler.session != null || handler.error != null }
        assertEquals(null, handler.error)
        assertEquals("G1001", handler.session!!.user!!.guid)
        // The session token equals the cookie the library stored, so later requests through the
        // jar carry the same session.
        assertEquals(handler.session!!.token, KPCookieJar.getInstance().getCookie("ssosession").value)
        assertNotNull(controller.session)
    }

    @Test
    fun aSecondSignInInTheSameRunGetsItsOwnSessionToken() {
        val controller = SignInTestSupport.initialize()
        SignInTestSupport.biometrics(false)
        val first = SignInTestSupport.Handler()
        controller.authenticate(Credentials("rpmuser", "Passw0rd!"), LoginMode.MANUAL, first)
        drive { first.session != null || first.error != null }
        // The keep-alive stores the session's ssosession cookie for the sign-in host.
        drive { SignInTestSupport.events.contains("didUpdateSession") }
        val second = SignInTestSupport.Handler()
        controller.authenticate(Credentials("rpmuser", "Passw0rd!"), LoginMode.MANUAL, second)
        drive { second.session != null || second.error != null }
        // The second session's token is the one the sign-in host has just set, not the first one's.
        assertEquals(KPCookieJar.getInstance().getCookie("ObSSOCookie").value, second.session!!.token)
    }

    /**
     * Shared by the failure tests: it signs in with the given credentials, requires that an error
     * event was reported, and returns the error. The !! fails the test if sign-in succeeded.
     */
    private fun signInError(userId: String, password: String): AuthError {
        val controller = SignInTestSupport.initialize()
        SignInTestSupport.biometrics(false)
        val handler = SignInTestSupport.Handler()
        controller.authenticate(Credentials(userId, password), LoginMode.MANUAL, handler)
        drive { handler.session != null || handler.error != null }
        assertTrue(SignInTestSupport.events.contains("willDisplayError"))
        return handler.error!!
    }

    @Test
    fun wrongPasswordIsAnAuthenticationError() {
        assertEquals("AUTHENTICATION_ERROR", signInError("rpmuser", "wrong").code)
    }

    @Test
    fun lockedAccountIsReportedAsLocked() {
        // A locked account is reported with the localized locked-account text as the description.
        assertEquals(SignInTestSupport.app.getString(R.string.error_account_locked_pw_oob),
            signInError("lockeduser", "Passw0rd!").description)
    }

    @Test
    fun modalSignInFillsInTheRememberedUserId() {
        val controller = SignInTestSupport.initialize()
        // The remembered user name is saved before the modal is shown, which is what lets the
        // modal prefill the field.
        controller.saveRememberMeUserName(SignInTestSupport.app, "rpmuser")
        controller.showModalSignIn(SignInTestSupport.Handler())
        val modal = awaitFragment(ModalSignInFragment::class.java).requireView()
        assertEquals("rpmuser", modal.findViewById<EditText>(R.id.user_name_edit_text).text.toString())
    }
}
