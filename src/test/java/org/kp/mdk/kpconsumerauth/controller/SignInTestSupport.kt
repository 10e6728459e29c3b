/*
 * Shared harness for the auth controller tests. initialize destroys host activities left by an
 * earlier test, installs the keystore, restarts the sign-in server and returns a controller
 * pointed at it. That controller's event handler appends each callback's name to events. drive is
 * the wait loop every test uses: it idles the main looper, turns each started FragmentHostActivity
 * intent into a Robolectric activity, and destroys finished ones. awaitFragment and Handler build
 * on drive to wait for screens and capture results.
 */
package org.kp.mdk.kpconsumerauth.controller

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import org.kp.mdk.kpconsumerauth.model.AuthenticationHandler
import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig
import org.kp.mdk.kpconsumerauth.model.EventHandler
import org.kp.mdk.kpconsumerauth.model.Session
import org.kp.mdk.kpconsumerauth.model.error.AuthError
import org.kp.mdk.kpconsumerauth.stub.AndroidKeyStores
import org.kp.mdk.kpconsumerauth.stub.SignInServer
import org.kp.mdk.kpconsumerauth.ui.FragmentHostActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** Starts the sign-in stand-in for each test and drives the library's host activity in Robolectric. */
object SignInTestSupport {
    /**
     * Replaced on every initialize; tests read user records from it after a flow.
     */
    lateinit var server: SignInServer
    val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Names of the callbacks fired since the last initialize, in order; didFindUserID entries also
     * carry the id.
     */
    val events = mutableListOf<String>()

    fun initialize(): SessionController {
        // Host activities of an earlier test are gone, as after a restart of the app.
        hosts.forEach { it.pause().stop().destroy() }
        hosts.clear()
        // Installed before the controller is initialized, so the keystore is ready for the
        // library's keys.
        AndroidKeyStores.install()
        // A device's runtime sets this; the library sends it as User-Agent.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)")
        // Stops the previous test's server so the new one can bind the fixed port.
        if (::server.isInitialized) server.stop()
        server = SignInServer().start()
        events.clear()
        // All three endpoints in the config point at the same local server.
        val url = URL("https://127.0.0.1:${SignInServer.PORT}")
        return SessionController.initialize(app, EnvironmentConfig(url, url, url), ClientInfo("RPM", "1.0", "test-key"),
            object : EventHandler {
                override fun willDisplayInterrupt() { events += "willDisplayInterrupt" }
                override fun willFinishDisplayingInterrupt() { events += "willFinishDisplayingInterrupt" }
                override fun willDisplayError() { events += "willDisplayError" }
                override fun willFinishDisplayingError() { events += "willFinishDisplayingError" }
                override fun didUpdateSession(session: Session) { events += "didUpdateSession" }
                override fun didBecomeUnauthenticated() { events += "didBecomeUnauthenticated" }
                override fun didFindUserID(userID: String?) { events += "didFindUserID $userID" }
                override fun didAcceptBiometricTerms() { events += "didAcceptBiometricTerms" }
                override fun didDeclineBiometricTerms() { events += "didDeclineBiometricTerms" }
            })
    }

    /**
     * Sets what the shadow BiometricManager reports for canAuthenticate, which decides whether the
     * biometric steps are offered.
     */
    fun biometrics(available: Boolean) {
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
            .setCanAuthenticate(available)
    }

    /** Records what the library reports to the app's handler. */
    class Handler : AuthenticationHandler {
        var session: Session? = null
        var error: AuthError? = null
        var canceled = false
        override fun canceled() { canceled = true }
        override fun success(session: Session) { this.session = session }
        override fun failure(authError: AuthError) { error = authError }
    }

    /** Waits for the library's host activity to show a fragment of the given class. */
    fun <T : androidx.fragment.app.Fragment> awaitFragment(cls: Class<T>): T {
        // Searches depth first: the last resumed fragment of the class in this manager, otherwise
        // the first match found in any child manager.
        fun find(fm: androidx.fragment.app.FragmentManager): androidx.fragment.app.Fragment? =
            fm.fragments.lastOrNull { cls.isInstance(it) && it.isResumed } ?: fm.fragments.firstNotNullOfOrNull { find(it.childFragmentManager) }
        // runCatching covers the time before the library's host activity exists.
        drive { runCatching { find(SessionController.activity.supportFragmentManager) != null }.getOrDefault(false) }
        return cls.cast(find(SessionController.activity.supportFragmentManager))
    }

    /**
     * Controllers for the host activities that drive creates, kept so they can be destroyed when
     * they finish or at the next initialize.
     */
    private val hosts = mutableListOf<org.robolectric.android.controller.ActivityController<FragmentHostActivity>>()

    /** Runs the main looper, and creates each host activity the library starts, until [done] holds. */
    fun drive(timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // The time limit is checked only while done is false, so a condition that already
            // holds never times out. On timeout, check throws IllegalStateException.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // Each pass takes one intent from the started-activity queue; an intent for any other
            // activity is consumed and ignored.
            val started = shadowOf(app).nextStartedActivity
            if (started?.component?.className == FragmentHostActivity::class.java.name) {
                hosts += Robolectric.buildActivity(FragmentHostActivity::class.java, started).setup()
            }
            // As the system does, a finished host activity is destroyed.
            hosts.filter { it.get().isFinishing }.forEach { it.pause().stop().destroy(); hosts -= it }
            // The short sleep lets background threads, such as network calls, make progress
            // between looper passes.
            Thread.sleep(10)
        }
    }
}
