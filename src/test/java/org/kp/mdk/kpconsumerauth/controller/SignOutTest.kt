/*
 * Tests the sign-in controller's keep-alive and sign-out under Robolectric with a plain
 * Application and the stub server from SignInTestSupport. Each test initializes the controller,
 * turns biometrics off and signs in manually, then drives the app until an event or a session
 * appears. It then checks one of three cases: that sign-out reaches the server and clears the
 * cookie, session and authenticated state; that a keep-alive without cookies reports the user as
 * unauthenticated; or which keep-alive task flags are set as the app moves to the background and
 * back.
 */
package org.kp.mdk.kpconsumerauth.controller

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kp.kpnetworking.httpclients.okhttp.KPCookieJar
import org.kp.mdk.kpconsumerauth.controller.SignInTestSupport.drive
import org.kp.mdk.kpconsumerauth.controller.SignInTestSupport.events
import org.kp.mdk.kpconsumerauth.controller.SignInTestSupport.server
import org.kp.mdk.kpconsumerauth.model.Credentials
import org.kp.mdk.kpconsumerauth.model.LoginMode
import org.kp.mdk.kpconsumerauth.model.SignOutHandler
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SignOutTest {

    @Test
    fun keepAliveRefreshesTheSessionAndSignOutEndsIt() {
        val controller = SignInTestSupport.initialize()
        SignInTestSupport.biometrics(false)
        val handler = SignInTestSupport.Handler()
        controller.authenticate(Credentials("rpmuser", "Passw0rd!"), LoginMode.MANUAL, handler)
        // Waits until a keep-alive has refreshed the session, so sign-out is tested on a session
        // that has been refreshed.
        drive { events.contains("didUpdateSession") }

        // The logout count is read before sign-out, so the assertion counts only this sign-out's
        // call.
        val logouts = server.logoutCount
        var completed = false
        controller.signOut(object : SignOutHandler {
            override fun onCompletion() { completed = true }
        })
        // onCompletion is the only signal that sign-out has finished, so the test drives the app
        // until it has run.
        drive { completed }

        assertEquals(logouts + 1, server.logoutCount)
        assertNull(KPCookieJar.getInstance().getCookie("ssosession"))
        assertNull(controller.session)
        assertTrue(events.contains("didBecomeUnauthenticated"))
    }

    @Test
    fun keepAliveOfAnUnknownSessionReportsUnauthenticated() {
        val controller = SignInTestSupport.initialize()
        SignInTestSupport.biometrics(false)
        val handler = SignInTestSupport.Handler()
        controller.authenticate(Credentials("rpmuser", "Passw0rd!"), LoginMode.MANUAL, handler)
        drive { handler.session != null }
        // Stops the keep-alive, then clears the cookies, so the restarted keep-alive sends none
        // and the server treats the session as unknown.
        controller.keepAliveController.stopKeepAlive()
        KPCookieJar.getInstance().clearCookies()
        controller.keepAliveController.startKeepAlive(true)
        drive { events.contains("didBecomeUnauthenticated") }
    }

    @Test
    fun keepAliveStopsWhileTheAppIsInTheBackground() {
        val controller = SignInTestSupport.initialize()
        SignInTestSupport.biometrics(false)
        // Reads private Boolean fields of the controller's sessionRepository by reflection;
        // getDeclaredField throws if either field is renamed.
        fun running(task: String) = controller.keepAliveController.let { keepAlive ->
            val repository = keepAlive.javaClass.getDeclaredField("sessionRepository").apply { isAccessible = true }.get(keepAlive)
            repository.javaClass.getDeclaredField(task).apply { isAccessible = true }.getBoolean(repository)
        }
        // Before any sign-in, the app going to the background starts no keep-alive.
        controller.keepAliveController.onMoveToBackground()
        // With no sign-in yet, going to the background does not start the open keep-alive task.
        assertFalse(running("isOpenKeepAliveTaskRunning"))
        controller.keepAliveController.onMoveToForeground()
        val handler = SignInTestSupport.Handler()
        controller.authenticate(Credentials("rpmuser", "Passw0rd!"), LoginMode.MANUAL, handler)
        drive { handler.session != null }
        // After sign-in, the secured keep-alive runs in the foreground, stops in the background
        // and runs again after a return to the foreground.
        assertTrue(running("isSecuredKeepAliveTaskRunning"))
        controller.keepAliveController.onMoveToBackground()
        assertFalse(running("isSecuredKeepAliveTaskRunning"))
        controller.keepAliveController.onMoveToForeground()
        assertTrue(running("isSecuredKeepAliveTaskRunning"))
    }
}
