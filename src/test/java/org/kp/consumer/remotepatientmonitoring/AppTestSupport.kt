/*
 * Drives the whole app in the sandbox for tests. start() brings up the local servers and wipes
 * static state left by an earlier application. launch() or start(intent) builds activities through
 * Robolectric and records them, drive() pumps the main looper while destroying finished
 * activities, and nextActivity() and signIn() walk the login flow. Calls go start(), then
 * biometrics() if needed, then launch(). stop() tears down activities newest first and then the
 * servers. The lateinit servers exist only after start().
 */
package org.kp.consumer.remotepatientmonitoring

import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.belnovel.mobile.Session
import com.belnovel.mobile.ble.BelnovelBluetoothManager
import com.belnovel.mobile.ble.BluetoothPeripheralController
import com.belnovel.mobile.ble.PassiveBluetoothManager
import com.belnovel.mobile.fenvevik.BelnovelFenveVik
import com.fenvevik.devicesync.model.OneTouchDeviceManager
import devicecloud.DeviceCloudHandler
import devicecloud.DeviceCloudStore
import java.net.BindException
import java.time.Duration
import org.kp.consumer.remotepatientmonitoring.db.RPMDatabase
import org.kp.consumer.remotepatientmonitoring.environment.KPEnvironmentManager
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.util.SessionUtility
import org.kp.consumer.remotepatientmonitoring.util.preference.PreferenceHelper
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import org.kp.mdk.kpconsumerauth.controller.SessionController
import org.kp.consumer.remotepatientmonitoring.util.ble.RPMBluetoothManager
import org.kp.mdk.kpconsumerauth.di.DaggerWrapper
import org.kp.mdk.kpconsumerauth.stub.AndroidKeyStores
import org.kp.mdk.kpconsumerauth.stub.SignInServer
import org.kp.mdk.kpconsumerauth.ui.FragmentHostActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import rpmserver.RpmServer
import rpmserver.RpmStore
import rpmserver.readingsFrom
import stubs.licence.LicenceServer

/**
 * The app's start for tests and the RunApp launcher: the stand-ins (back end with the device-cloud upload API on
 * 18080, sign-in on 18081, the glucose-meter SDK's licence server on 18082), the singletons that outlive a test,
 * the manifest's launcher, the main looper, and a sign-in from the login screen. Use with AppStartTestRunner (the
 * real RPMApplication runs before the test).
 */
object AppTestSupport {
    /**
     * Set by start(); reading one before that throws UninitializedPropertyAccessException.
     */
    lateinit var backEnd: RpmServer
    lateinit var deviceCloud: DeviceCloudStore
    lateinit var signIn: SignInServer
    lateinit var licence: LicenceServer
    /**
     * A getter, so each read returns the current test's application rather than the first one.
     */
    val app get() = RuntimeEnvironment.getApplication()
    /** Every activity this helper started, newest last. */
    val activities = mutableListOf<ActivityController<out Activity>>()

    /** Starts fresh stand-ins (each with its seed data) and resets the singletons; call before launch(). */
    fun start(store: RpmStore = RpmStore.fromFile()) {
        // First: the reset starts the glucose-meter SDK, which asks its licence server at once.
        licence = whenPortFree { LicenceServer.start() }
        reset()
        signIn = whenPortFree { SignInServer().start() }
        // Built here but served only from backEnd.start() below, after the /v1 context and the
        // readings link are added.
        backEnd = whenPortFree { RpmServer(store) }
        deviceCloud = DeviceCloudStore()
        // The upload API shares the back end's server, so both answer on one port.
        backEnd.server.createContext("/v1", DeviceCloudHandler(deviceCloud))
        // The back end receives the member's uploaded records as readings.
        backEnd.store.readingsFrom(deviceCloud)
        backEnd.start()
        AndroidKeyStores.install()
        // A device's runtime sets this; the sign-in library sends it as User-Agent.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)")
        biometrics(false)
    }

    /** Whether the device offers enrolled biometrics (off after start()); set it before launch(). */
    fun biometrics(available: Boolean) {
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(available)
    }

    /** The ports are fixed (the app's settings name them): another run on this machine holding one is waited for. */
    private fun <T> whenPortFree(bind: () -> T): T {
        // 600_000 ms: the bind is retried every 200 ms for up to ten minutes, and then the last
        // BindException is rethrown.
        val end = System.currentTimeMillis() + 600_000
        while (true) {
            try {
                return bind()
            } catch (busy: BindException) {
                if (System.currentTimeMillis() > end) throw busy
                Thread.sleep(200)
            }
        }
    }

    fun stop() {
        // Newest first, each inside runCatching, so an activity that drive() already destroyed
        // cannot keep the rest from being torn down.
        activities.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        activities.clear()
        // Each stop is guarded, so a server whose lateinit was never set is skipped instead of
        // aborting stop().
        runCatching { backEnd.stop() }
        runCatching { signIn.stop() }
        runCatching { licence.stop() }
    }

    /** Static state of an earlier test's application goes, as in a new process. */
    fun reset() {
        // Runs before the sign-in and back-end servers start. It ends by pointing the lazily held
        // preferences of RPMState, SessionUtility and KPEnvironmentManager at this application's
        // RPM_PREF: each object's sharedPref$delegate field holds a Lazy, and writing that Lazy's
        // _value makes it return the new preferences from then on.
        val configuration = Configuration.Builder().build()
        // A new WorkManager bound to this application replaces one bound to an earlier test's
        // application.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, configuration, WorkManagerTaskExecutor(configuration.taskExecutor)))
        // Public static singletons are nulled, so none from an earlier test is handed out.
        Session.instance = null
        BelnovelBluetoothManager.instance = null
        PassiveBluetoothManager.INSTANCE = null
        BelnovelFenveVik.INSTANCE = null
        OneTouchDeviceManager.sSingleton = null
        // The private controller field gets a new BluetoothPeripheralController in place of the
        // one an earlier test used.
        RPMBluetoothManager::class.java.getDeclaredField("controller").apply { isAccessible = true }.set(RPMBluetoothManager, BluetoothPeripheralController())
        // The static INSTANCE is set through a null receiver, so the database an earlier test
        // opened is no longer handed out.
        RPMDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        Injection.javaClass.getDeclaredField("database").apply { isAccessible = true }.set(Injection, null)
        Injection.userEnrollmentRepository = null
        // The sign-in library keeps the preferences (and its component's) of the application that first asked for them.
        SessionController::class.java.getDeclaredField("preferenceController").apply { isAccessible = true }.set(null, null)
        // The sign-in library's component is dropped the same way, through its private field.
        DaggerWrapper.javaClass.getDeclaredField("component").apply { isAccessible = true }.set(DaggerWrapper, null)
        // The app's objects keep, in a lazy, the preferences of the application that first opened them.
        listOf(RPMState, SessionUtility, KPEnvironmentManager).map { it.javaClass.getDeclaredField("sharedPref\$delegate").apply { isAccessible = true }.get(it) }
            .forEach { it.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(it, PreferenceHelper.customPrefs(app, "RPM_PREF")) }
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    fun launch(): Activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /** Creates, starts and resumes the activity that [intent] names. */
    fun start(intent: Intent): Activity {
        // The class is loaded by name from the intent's component; an intent without a component
        // fails at the !!.
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() runs create, start, postCreate, resume and visible; the controller is kept so
        // stop() and drive() can tear it down.
        return Robolectric.buildActivity(cls, intent).setup().also { activities += it }.get()
    }

    /** Runs the main looper (its clock keeping pace) until [done] holds, for at most [timeoutMs]. */
    fun drive(timeoutMs: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each round advances the looper clock by 10 ms and sleeps 10 ms of real time, so
            // delayed messages fall due at about wall-clock pace; check throws
            // IllegalStateException once the deadline passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // As the system does, finished activities are destroyed.
            activities.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
            Thread.sleep(10)
        }
    }

    /**
     * Drives until the app starts an activity other than the sign-in library's host (those are created on the
     * way), and starts it.
     */
    fun nextActivity(timeoutMs: Long = 30000): Activity {
        var next: Intent? = null
        drive(timeoutMs) {
            // nextStartedActivity takes the next recorded intent off the shadow's list, or returns
            // null when none is left.
            val started = shadowOf(app).nextStartedActivity
            // Sign-in host intents are started on the spot and the loop continues; the first other
            // intent ends the drive.
            if (started?.component?.className == FragmentHostActivity::class.java.name) start(started)
            else if (started != null) next = started
            next != null
        }
        // Started only after drive() returns, so it becomes the newest entry in activities.
        return start(next!!)
    }

    /** Signs in on the login screen with [user] and [password] and returns the screen that follows. */
    fun signIn(login: Activity, user: String, password: String): Activity {
        login.findViewById<EditText>(R.id.user_id_input).setText(user)
        login.findViewById<EditText>(R.id.password_input).setText(password)
        // performClick calls the button's click listener directly; nextActivity then drives the
        // looper until the next screen is started.
        login.findViewById<Button>(R.id.sign_in_button).performClick()
        return nextActivity()
    }
}
