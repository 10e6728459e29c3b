/*
 * Drives the app from its launcher through sign-in, the sign-in library's screens and sign-out
 * against the seeded server. Each test starts the back end with AppTestSupport.start, opens
 * LoginScreen with launch and either signs in through the support or fills in the form and drives
 * the library's FragmentHostActivity screens with onHost. Outcomes are read from the next started
 * activity, the alert dialogs, the session, stored preferences and the headers the back end last
 * received. Sign-in library and environment state live in singletons, so stop resets the
 * environment after every test.
 */
package org.kp.consumer.remotepatientmonitoring.activity

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.biometric.BiometricSensor
import com.belnovel.mobile.Session
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonParser
import java.io.File
import java.security.KeyStore
import java.time.Duration
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kp.consumer.remotepatientmonitoring.AppStartTestRunner
import org.kp.consumer.remotepatientmonitoring.AppTestSupport
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.environment.KPEnvironmentManager
import org.kp.consumer.remotepatientmonitoring.service.PendingNotificationService
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.util.preference.PreferenceHelper
import org.kp.kpsecurity.KPSecurity
import org.kp.mdk.kpconsumerauth.controller.SessionController
import org.kp.mdk.kpconsumerauth.ui.AcceptTNCInterruptFragment
import org.kp.mdk.kpconsumerauth.ui.BiometricTermsFragment
import org.kp.mdk.kpconsumerauth.ui.FragmentHostActivity
import org.kp.mdk.kpconsumerauth.ui.KPWaFragment
import org.kp.mdk.kpconsumerauth.ui.TempPasswordInterruptFragment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import rpmserver.RpmStore

/** The app from its manifest's launcher: RPMApplication, LoginScreen and the login chain. */
@RunWith(AppStartTestRunner::class)
class LoginScreenTest {
    /**
     * Read through a getter, because AppTestSupport.app may be replaced between tests.
     */
    private val app get() = AppTestSupport.app

    @After
    fun stop() {
        AppTestSupport.stop()
        // The environment manager is a singleton of the sandbox: the next test starts with the default one.
        KPEnvironmentManager.currentEnvironment = KPEnvironmentManager.getEnvironmentByDefault()
    }

    /**
     * A fresh store from the seed file, with change applied before the back end starts serving it.
     */
    private fun store(change: (RpmStore) -> Unit = {}) = RpmStore.fromFile().also(change)

    /**
     * Reads the newest AlertDialog, which may already be dismissed.
     */
    private fun dialogText() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun appStartsAtTheLoginForm() {
        AppTestSupport.start()
        assertTrue(app is RPMApplication)
        val login = AppTestSupport.launch()
        assertTrue(login is LoginScreen)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.user_id_input).visibility)
        assertTrue(login.findViewById<Button>(R.id.sign_in_button).isShown)
    }

    @Test
    fun signInStoresTheProgramsAndOpensTheEnrollmentListForAPendingProgram() {
        AppTestSupport.start()
        // The seed leaves program 102 pending, so sign-in ends on the enrollment list.
        val next = AppTestSupport.signIn(AppTestSupport.launch(), "rpmuser", "Passw0rd!")
        assertTrue(next.javaClass.name, next is EnrollmentWelcomeActivity)
        // The locale the app sent to the server at sign-in, in the form language_COUNTRY.
        assertEquals("en_US", AppTestSupport.backEnd.store.locale)
        assertEquals("user-1", Session.getInstance().user.belnovelUserID)
        val programs = Injection.createUserViewModel(app as RPMApplication)
        assertEquals(listOf(102), programs.getPendingPrograms()!!.map { it.id })
    }

    @Test
    fun signInOpensTheDashboardForAnActiveProgram() {
        // Enrolling the pending program 102 gives the member an active program, so sign-in opens
        // its dashboard instead.
        AppTestSupport.start(store { it.enroll(102) })
        val next = AppTestSupport.signIn(AppTestSupport.launch(), "rpmuser", "Passw0rd!")
        assertTrue(next.javaClass.name, next is WelcomeToProgramActivity)
    }

    @Test
    fun signInWithNoActiveProgramShowsTheInactiveNotice() {
        // Every seeded program is unenrolled, so sign-in opens the enrollment screen with the
        // allProgramsAreInactive flag set.
        AppTestSupport.start(store { s -> listOf(101, 102, 103).forEach { s.unenroll(it, "moved") } })
        val next = AppTestSupport.signIn(AppTestSupport.launch(), "rpmuser", "Passw0rd!")
        assertTrue(next is EnrollmentWelcomeActivity)
        assertTrue(next.intent.getBooleanExtra("allProgramsAreInactive", false))
    }

    @Test
    fun emptyUserIdOrPasswordShowsItsMessageAndSendsNothing() {
        AppTestSupport.start()
        val login = AppTestSupport.launch()
        // The user ID is checked before the password: with both empty, only the user-ID message
        // shows.
        login.findViewById<Button>(R.id.sign_in_button).performClick()
        assertEquals(login.getString(R.string.empty_username), dialogText())
        login.findViewById<EditText>(R.id.user_id_input).setText("rpmuser")
        login.findViewById<Button>(R.id.sign_in_button).performClick()
        assertEquals(login.getString(R.string.empty_password), dialogText())
        // Idling first lets any queued start run, so an empty queue afterwards shows that nothing
        // was started.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun rememberedUserIdIsFilledInAtTheNextStart() {
        AppTestSupport.start()
        val login = AppTestSupport.launch()
        // The box must be ticked before sign-in for the ID to be kept for the next start.
        login.findViewById<CheckBox>(R.id.remember_user_id_checkbox).isChecked = true
        AppTestSupport.signIn(login, "rpmuser", "Passw0rd!")
        val again = AppTestSupport.launch()
        assertEquals("rpmuser", again.findViewById<EditText>(R.id.user_id_input).text.toString())
        assertTrue(again.findViewById<CheckBox>(R.id.remember_user_id_checkbox).isChecked)
    }

    @Test
    fun aMinimumVersionAboveTheAppsForcesTheUpdate() {
        val seed = JsonParser.parseString(File("stubs/server/rpmserver/seed.json").readText()).asJsonObject
        // 99.0 is above the app's own version, so the version check must fail.
        seed.getAsJsonObject("versions").addProperty("minVersionAndroid", "99.0")
        AppTestSupport.start(RpmStore(seed))
        val login = AppTestSupport.launch()
        login.findViewById<EditText>(R.id.user_id_input).setText("rpmuser")
        login.findViewById<EditText>(R.id.password_input).setText("Passw0rd!")
        login.findViewById<Button>(R.id.sign_in_button).performClick()
        AppTestSupport.drive {
            // The library's host screen is created when it is started; without that the check
            // would not go on to the dialog.
            shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == FragmentHostActivity::class.java.name }
                ?.let { AppTestSupport.start(it) }
            ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true
        }
        assertEquals(login.getString(R.string.update_message), dialogText())
        shadowOf(Looper.getMainLooper()).idle()
        // The update dialog leaves the login screen open; it is not finished behind it.
        assertFalse(login.isFinishing)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun aLanguageChangeRestartsAtTheLoginScreen() {
        AppTestSupport.start()
        // The language is changed in the system's settings, with the app in the background.
        AppTestSupport.launch()
        // Only the newest activity is paused and stopped, which puts the app in the background
        // before the language changes.
        AppTestSupport.activities.last().pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Locale.setDefault(Locale("es", "MX"))
        // The call is made with Spanish as the default and the default is put back to US English
        // at once, so later tests in the sandbox keep US English.
        app.onConfigurationChanged(Configuration(app.resources.configuration).apply { setLocale(Locale("es", "MX")) })
        Locale.setDefault(Locale.US)
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(LoginScreen::class.java.name, restart.component!!.className)
        // CLEAR_TASK means the restart drops the old back stack rather than adding another login
        // screen on top.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun aReminderNotificationStopsItsService() {
        AppTestSupport.start()
        // The notificationQueue extra marks an opening from a reminder; the number itself is only
        // passed through.
        AppTestSupport.start(Intent(app, LoginScreen::class.java).putExtra("notificationQueue", 3000))
        assertEquals(PendingNotificationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun registerSignInHelpTermsAndPrivacyOpenTheSignInLibrarysPages() {
        AppTestSupport.start()
        val login = AppTestSupport.launch()
        for (link in listOf(R.id.register_textview, R.id.sign_in_help, R.id.terms_and_condition, R.id.privacy_policy)) {
            // Each link starts with a typed password, so every pass of the loop checks clearing
            // afresh.
            login.findViewById<EditText>(R.id.password_input).setText("secret")
            login.findViewById<View>(link).performClick()
            AppTestSupport.drive { shadowOf(app).nextStartedActivity?.component?.className == FragmentHostActivity::class.java.name }
            // Every link but the privacy policy clears the password field when it opens its page.
            if (link != R.id.privacy_policy) assertEquals("", login.findViewById<EditText>(R.id.password_input).text.toString())
        }
    }

    @Test
    fun signOutFromTheDrawerReturnsToTheLoginScreen() {
        AppTestSupport.start()
        AppTestSupport.signIn(AppTestSupport.launch(), "rpmuser", "Passw0rd!")
        // The first sign-in's keep-alive controller is kept so the end of the test can check that
        // it stopped.
        val first = SessionController.keepAliveController
        // The login screen is opened again from a reminder and the member signs in again, in the same process.
        val next = AppTestSupport.signIn(AppTestSupport.start(Intent(app, LoginScreen::class.java).putExtra("notificationQueue", 3000)),
            "rpmuser", "Passw0rd!")
        // The count before the tap, so the wait can tell that a new logout arrived.
        val logouts = AppTestSupport.signIn.logoutCount
        next.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<View>(R.id.sign_out_hamburger).performClick()
        // The sign-in library sends the logout from a background thread; other screens may start on the way.
        var login: Intent? = null
        AppTestSupport.drive {
            val started = shadowOf(app).nextStartedActivity
            // Library host screens are created as they come so the logout can go on, and the
            // LoginScreen intent is kept to start once the logout has been counted.
            when (started?.component?.className) {
                FragmentHostActivity::class.java.name -> AppTestSupport.start(started)
                LoginScreen::class.java.name -> login = started
            }
            login != null && AppTestSupport.signIn.logoutCount > logouts
        }
        assertTrue(AppTestSupport.start(login!!) is LoginScreen)
        // The first sign-in's keep-alive no longer runs.
        val repository = first.javaClass.getDeclaredField("sessionRepository").apply { isAccessible = true }.get(first)
        assertFalse(repository.javaClass.getDeclaredField("isSecuredKeepAliveTaskRunning").apply { isAccessible = true }.getBoolean(repository))
    }

    @Test
    fun aWashingtonMemberSeesTheAppLinksCardWhoseButtonOpensTheStore() {
        AppTestSupport.start()
        val login = AppTestSupport.launch()
        login.findViewById<EditText>(R.id.user_id_input).setText("wauser")
        login.findViewById<EditText>(R.id.password_input).setText("Passw0rd!")
        login.findViewById<Button>(R.id.sign_in_button).performClick()
        onHost { it.activity.supportFragmentManager.fragments.any { f -> f is KPWaFragment && f.isResumed } }
        // The app-links card is the one child fragment of that fragment.
        val card = SessionController.activity.supportFragmentManager.fragments.first { it is KPWaFragment }.childFragmentManager.fragments.single()
        val button = card.requireView().findViewById<Button>(org.kp.mdk.kpapplinks.R.id.cardButton)
        button.performClick()
        // The button is disabled by its first tap, and it starts an ACTION_VIEW intent.
        assertFalse(button.isEnabled)
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    }

    /** Drives until [done] holds on the sign-in library's host activity, creating each host that the library starts. */
    private fun onHost(done: (SessionController) -> Boolean) = AppTestSupport.drive {
        // Peeking leaves other queued intents in place; only a pending host screen is taken and
        // created.
        if (shadowOf(app).peekNextStartedActivity()?.component?.className == FragmentHostActivity::class.java.name)
            AppTestSupport.start(shadowOf(app).nextStartedActivity)
        // Before a host exists, or while the predicate reads screens not yet built, the check
        // throws, which counts as not done and the wait goes on.
        runCatching { !SessionController.activity.isFinishing && done(SessionController) }.getOrDefault(false)
    }

    /** Plays an accepted touch on the library's biometric prompt, which hands back the cipher of its key. */
    private fun touch(mode: Int) {
        onHost { BiometricSensor.isPromptShown(it.activity) }
        // The key the library keeps in the Android keystore under this alias; the prompt only
        // accepts a cipher set up with it.
        val key = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getKey("secretKey", null)
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        // Encrypting picks a fresh IV; decrypting must reuse the IV the library saved in encrypted
        // preferences at the first touch, so the encrypting touch must come first.
        if (mode == Cipher.ENCRYPT_MODE) cipher.init(mode, key)
        else cipher.init(mode, key, IvParameterSpec(Base64.decode(
            KPSecurity.getEncryptedSharedPreferences(app)!!.getString("BIOMETRIC_PASSWORD_IV_KEY", null), Base64.DEFAULT)))
        BiometricSensor.accept(SessionController.activity, cipher)
    }

    @Test
    fun biometricSignInWhereTheDeviceAllowsIt() {
        AppTestSupport.start()
        AppTestSupport.biometrics(true)
        val login = AppTestSupport.launch()
        // The biometrics button appears only because the test switched biometrics on before
        // launch.
        assertTrue(login.findViewById<View>(R.id.biometrics_button).isShown)
        // The first sign-in with the password offers biometric sign-in: the terms, then a touch keeps the password.
        login.findViewById<EditText>(R.id.user_id_input).setText("rpmuser")
        login.findViewById<EditText>(R.id.password_input).setText("Passw0rd!")
        login.findViewById<Button>(R.id.sign_in_button).performClick()
        onHost { it.activity.supportFragmentManager.fragments.any { f -> f is BiometricTermsFragment && f.isResumed } }
        // The terms must be agreed before the prompt shows, which touch waits for.
        SessionController.activity.findViewById<Button>(org.kp.mdk.kpconsumerauth.R.id.agree_button).performClick()
        touch(Cipher.ENCRYPT_MODE)
        assertTrue(AppTestSupport.nextActivity() is EnrollmentWelcomeActivity)
        // At the next start the stored user signs in with a touch alone.
        val again = AppTestSupport.launch()
        assertEquals("rpmuser", again.findViewById<EditText>(R.id.user_id_input).text.toString())
        // No password is typed: the stored password is decrypted with the cipher from this touch.
        touch(Cipher.DECRYPT_MODE)
        assertTrue(AppTestSupport.nextActivity() is EnrollmentWelcomeActivity)
        assertEquals("rpmuser", PreferenceHelper.customPrefs(app, "RPM_PREF").getString("REMEMBER_USER_NAME", null))
    }

    @Test
    fun aNewUserAcceptsTheTermsAndReplacesTheTemporaryPasswordThenIsSignedIn() {
        AppTestSupport.start()
        val login = AppTestSupport.launch()
        login.findViewById<EditText>(R.id.user_id_input).setText("newuser")
        login.findViewById<EditText>(R.id.password_input).setText("TempPass1")
        login.findViewById<Button>(R.id.sign_in_button).performClick()
        // The terms come first and the temporary-password screen only after they are accepted.
        onHost { it.activity.supportFragmentManager.fragments.any { f -> f is AcceptTNCInterruptFragment && f.isResumed } }
        SessionController.activity.findViewById<Button>(org.kp.mdk.kpconsumerauth.R.id.accept_tnc_accept_button).performClick()
        onHost { it.activity.supportFragmentManager.fragments.any { f -> f is TempPasswordInterruptFragment && f.isResumed } }
        SessionController.activity.findViewById<EditText>(org.kp.mdk.kpconsumerauth.R.id.temp_password_new_password).setText("NewPass2")
        SessionController.activity.findViewById<Button>(org.kp.mdk.kpconsumerauth.R.id.temp_password_submit_button).performClick()
        assertTrue(AppTestSupport.nextActivity() is EnrollmentWelcomeActivity)
        // The session's user is the new user, with the back end's GUID for that account.
        assertEquals("G1002", SessionController.session!!.user!!.guid)
    }

    @Test
    fun theEnvironmentPickedOnTheLoginScreenIsSavedAndUsedByTheRequests() {
        AppTestSupport.start()
        val login = AppTestSupport.launch()
        login.findViewById<View>(R.id.environment_imageButton).performClick()
        login.findViewById<View>(R.id.environment_info_input).performClick()
        // Idling lets the environment dialog open before the list is read.
        shadowOf(Looper.getMainLooper()).idle()
        (KPEnvironmentManager.environmentDialog.dialog as AlertDialog).listView.performItemClick(null, 1, 1)
        assertEquals("Local QA", login.findViewById<TextView>(R.id.environment_info_input).text.toString())
        // The manager, a singleton, keeps the preferences of the application that first loaded it.
        val saved = KPEnvironmentManager.javaClass.getDeclaredField("sharedPref\$delegate").apply { isAccessible = true }
        assertEquals("Local QA", ((saved.get(KPEnvironmentManager) as Lazy<*>).value as SharedPreferences).getString("ENVIRONMENT_DISPLAY_NAME", null))
        AppTestSupport.signIn(login, "rpmuser", "Passw0rd!")
        // The chosen environment travels with every request: its label and client ID as headers.
        assertEquals("qa", AppTestSupport.backEnd.lastHeaders!!.getFirst("x-envlbl"))
        assertEquals("local-qa-client-id", AppTestSupport.backEnd.lastHeaders!!.getFirst("X-IBM-Client-Id"))
        // Each request carries the signed-in session's token and the member's GUID as its cookie.
        val session = SessionController.session!!
        // The cookie joins the session's token and the user's GUID in this exact form, spaces
        // around the second equals sign included.
        assertEquals("ObSSOCookie=${session.token}; soguid = ${session.user!!.guid}", AppTestSupport.backEnd.lastHeaders!!.getFirst("Cookie"))
    }

    @Test
    fun bluetoothSwitchedOffOnABluetoothScreenOffersToTurnItOn() {
        // An active program opens the dashboard, whose drawer holds the manage-devices link.
        AppTestSupport.start(store { it.enroll(102) })
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val dashboard = AppTestSupport.signIn(AppTestSupport.launch(), "rpmuser", "Passw0rd!")
        dashboard.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<View>(R.id.manage_devices).performClick()
        val devices = AppTestSupport.nextActivity()
        assertTrue(devices.javaClass.name, devices is ManageDevicesActivity)
        // With Bluetooth on, the devices screen shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // The system switches the adapter off and tells the registered receivers.
        shadowOf(adapter).setEnabled(false)
        // TURNING_OFF and then OFF are sent in the order the system sends them, and only OFF must
        // bring up the dialog.
        for (state in listOf(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF))
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(devices.getString(R.string.bluetooth_is_off), dialogText())
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button switches the adapter back on, which is why the wait ends once it is
        // enabled.
        AppTestSupport.drive { adapter.isEnabled }
    }
}
