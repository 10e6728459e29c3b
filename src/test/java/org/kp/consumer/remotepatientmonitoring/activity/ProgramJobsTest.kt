package org.kp.consumer.remotepatientmonitoring.activity

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ExpandableListView
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import bledevice.MeasurementFrames
import bledevice.StandInPeripheral
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.lang.reflect.Proxy
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.kp.analytics.core.KPAnalytics
import org.kp.analytics.providers.KPAnalyticsProvider
import org.kp.consumer.remotepatientmonitoring.AppStartTestRunner
import org.kp.consumer.remotepatientmonitoring.AppTestSupport
import org.kp.consumer.remotepatientmonitoring.AppTestSupport.drive
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.entity.DeviceEntity
import org.kp.consumer.remotepatientmonitoring.fragment.ContactUsFragment
import org.kp.consumer.remotepatientmonitoring.fragment.NoMeasurementsFragment
import org.kp.consumer.remotepatientmonitoring.fragment.SuccessfullyUnEnrolled
import org.kp.consumer.remotepatientmonitoring.fragment.SummaryFragment
import org.kp.consumer.remotepatientmonitoring.fragment.UnenrollProgramFragment
import org.kp.consumer.remotepatientmonitoring.service.DailyNotificationService
import org.kp.consumer.remotepatientmonitoring.service.InitialDataNotificationService
import org.kp.consumer.remotepatientmonitoring.service.PendingNotificationService
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import org.kp.mdk.kpconsumerauth.controller.SessionController
import org.kp.mdk.kpconsumerauth.ui.FragmentHostActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import rpmserver.RpmStore

/** Enrollment, the dashboard host and its drawer, help, contact us, unenroll, settings and reminders. */
@RunWith(AppStartTestRunner::class)
class ProgramJobsTest {
    /**
     * This is a getter rather than a stored value, so it follows AppTestSupport.app when a test
     * stops the app and starts it again.
     */
    private val app get() = AppTestSupport.app
    /**
     * A shadow of the current app's AlarmManager, which lets tests list every alarm that is
     * scheduled.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    /**
     * Each test gets a newly started app and back end, so state from earlier tests does not carry
     * over.
     */
    @Before
    fun setUp() = AppTestSupport.start()

    @After
    fun tearDown() = AppTestSupport.stop()

    /** Signs in as the stand-in user; the seed has one pending invitation (102, weight). */
    private fun signIn(): Activity = AppTestSupport.signIn(AppTestSupport.launch(), "rpmuser", "Passw0rd!")

    /**
     * Collects the request code of each scheduled alarm's PendingIntent into a set, so a test can
     * check for one reminder with a single membership test such as 3000 in reminderIds().
     */
    private fun reminderIds() = alarms.scheduledAlarms.map { shadowOf(it.operation).requestCode }.toSet()

    /**
     * Lists fill in asynchronously, so this pumps the app until the RecyclerView exists and has
     * laid out at least one child. The ?: 0 covers the case where the view is not inflated yet.
     * The view is looked up again once the condition holds.
     */
    private fun rows(activity: Activity, id: Int): RecyclerView {
        drive { (activity.findViewById<RecyclerView>(id)?.childCount ?: 0) > 0 }
        return activity.findViewById(id)
    }

    /** The next activity that the app starts, created; a started activity that this test has no use for is left. */
    private fun next(): Activity = AppTestSupport.nextActivity()

    /**
     * The drawer entries the tests click (home, settings, help, switch programs, sign out) are
     * found in the navigation view's first header view, not in its menu.
     */
    private fun header(activity: Activity): View = activity.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)

    /**
     * If the id is not in the activity's layout, the call fails with a null pointer exception
     * rather than doing nothing.
     */
    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
    }

    /**
     * Waits until a fragment of the given class is resumed, then gathers the text of its view tree
     * so tests can search for phone numbers or phrases without knowing the layout.
     */
    private fun visibleText(activity: FragmentActivity, fragmentClass: Class<*>): String {
        drive { activity.supportFragmentManager.fragments.any { fragmentClass.isInstance(it) && it.isResumed } }
        return activity.supportFragmentManager.fragments.first { fragmentClass.isInstance(it) }.requireView().let { view ->
            val texts = mutableListOf<String>()
            // Visits the tree depth first and in child order. isShown also checks the ancestors,
            // so text inside hidden containers is skipped.
            fun walk(v: View) {
                if (v is TextView && v.isShown) texts += v.text.toString()
                if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(view)
            texts.joinToString("\n")
        }
    }

    /**
     * The seed leaves invitation 102 pending, so sign-in lands on the invitations screen. The
     * first row describes the weight program, and the invitation reminder 3000 is scheduled.
     */
    @Test
    fun pendingInvitationsAreListedAndTheirReminderIsSet() {
        val welcome = signIn()
        assertTrue(welcome is EnrollmentWelcomeActivity)
        val row = rows(welcome, R.id.program_list_rv).getChildAt(0)
        assertEquals("Weight Program", row.contentDescription)
        assertTrue(3000 in reminderIds())
    }

    @Test
    fun theNoProgramsNoticeLinksToTheWebSite() {
        signIn()
        // Starts the invitations screen with allProgramsAreInactive set to true, which shows the
        // notice for members with no programs.
        val notice = AppTestSupport.start(Intent(app, EnrollmentWelcomeActivity::class.java).putExtra("allProgramsAreInactive", true))
        assertEquals(View.VISIBLE, notice.findViewById<View>(R.id.empty_enroll).visibility)
        val text = notice.findViewById<TextView>(R.id.empty_sub_heading).text as android.text.Spanned
        // single() fails unless the sub-heading holds exactly one clickable span. That span must
        // cover the word online.
        val link = text.getSpans(0, text.length, android.text.style.ClickableSpan::class.java).single()
        assertEquals("online", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())
        link.onClick(notice.findViewById(R.id.empty_sub_heading))
        // Clicking the span fires a view intent, which should point at the current environment's
        // web URL.
        val web = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals(org.kp.consumer.remotepatientmonitoring.environment.KPEnvironmentManager.currentEnvironment?.webURL, web.dataString)
    }

    /**
     * Holds the first argument of every recordEvent call that the recorder sees.
     */
    private val events = mutableListOf<String?>()
    /**
     * A dynamic proxy that implements KPAnalyticsProvider. It records only recordEvent and returns
     * null for every call.
     */
    private val recorder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(KPAnalyticsProvider::class.java)) { _, method, args ->
        if (method.name == "recordEvent") events += args[0] as String?
        null
    } as KPAnalyticsProvider

    /**
     * The provider list is reached through the KPAnalytics type, so it outlives this test
     * instance. Removing the recorder by identity keeps it out of later tests and leaves providers
     * added by the app in place.
     */
    @After
    fun dropRecorder() {
        KPAnalytics.mProviderList.removeAll { it === recorder }
    }

    @Test
    fun enrollingAfterReadingTheConsentConfirmsItAndRoutesToTheDevice() {
        val welcome = signIn()
        // The recorder is added after sign-in, so only events from tapping the program row are
        // captured.
        KPAnalytics.addProvider(recorder)
        rows(welcome, R.id.program_list_rv).getChildAt(0).performClick()
        // Recorded with the name of the program picked, not of the one before.
        assertTrue(app.getString(R.string.analytics_started_consent, "Weight Program") in events)
        val details = next() as ProgramDetailsActivity
        val consent = details.findViewById<ExpandableListView>(R.id.agreementExpandableList)
        // The consent sections load asynchronously, so the test waits until the list has an
        // adapter before reading its group titles.
        drive { consent.expandableListAdapter != null }
        val sections = consent.expandableListAdapter
        val titles = (0 until sections.groupCount).map { sections.getGroup(it).toString() }
        assertTrue(titles.containsAll(listOf("About this program", "Your consent", "Your privacy")))

        click(details, R.id.agree_and_continue_button)
        val complete = next() as EnrollmentCompleteActivity
        // Agreeing changes invitation 102's status in the back-end store to 4.
        assertEquals(4, AppTestSupport.backEnd.store.statusOf(102))
        // No invitation is left, so its reminder goes; the new consent waits for a device.
        assertFalse(3000 in reminderIds())
        assertTrue(3001 in reminderIds())
        assertEquals("You're enrolled", complete.findViewById<TextView>(R.id.enrollment_success_title).text.toString())

        click(complete, R.id.enrollment_success_button)
        // Runs the work the button posted to the main looper, so the pairing screen's start intent
        // is queued before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The weight program's one device, a scale, needs pairing.
        assertEquals(PairingInstructionActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun enrollmentCompleteLetsTheUserSelectADeviceWhenTheProgramMeasuresSeveralTypes() {
        // This test needs different seed data, so the running app is stopped before it is started
        // with the changed store.
        AppTestSupport.stop()
        // The pending weight program also measures SpO2 here.
        AppTestSupport.start(RpmStore(seed().apply {
            // Finds program 102 in the seed and adds an also_measures entry for an oximeter on
            // peripheral 6. The program then measures two types.
            getAsJsonArray("programs").map { it.asJsonObject }.first { it["id"].asInt == 102 }.add("also_measures", JsonParser.parseString(
                """[{"measurement_type": "oxygen_saturation", "display_name": "Oxygen Saturation", "source": "", "peripheral_id": 6, "manufacturer": "Nonin", "model": "3230"}]"""))
        }))
        rows(signIn(), R.id.program_list_rv).getChildAt(0).performClick()
        val details = next()
        drive { details.findViewById<ExpandableListView>(R.id.agreementExpandableList).expandableListAdapter != null }
        click(details, R.id.agree_and_continue_button)
        // Because the program measures more than one type, the success button leads to device
        // selection instead of a single device's screen.
        click(next(), R.id.enrollment_success_button)
        val select = next()
        assertTrue(select is SelectDeviceActivity)
        // The oximeter, enrolled just now, needs no pairing: its reading screen's "Begin syncing" reads it.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val oximeter = StandInPeripheral(app, "00:11:22:33:44:06", "Oximeter", 0x1822).apply {
            characteristic(0x1822, 0x2A5F, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null, MeasurementFrames.pulseOximeter(97, 72))
        }
        // In this list the oximeter is the row at index 1. Its container opens the reading screen,
        // which holds the Begin syncing button.
        rows(select, R.id.available_devices).getChildAt(1).findViewById<View>(R.id.container).performClick()
        click(next(), R.id.begin_syncing)
        drive(30000) { oximeter.step(); shadowOf(app).peekNextStartedActivity()?.component?.className == ReadingSuccessActivity::class.java.name }
    }

    @Test
    fun aConsentThatCannotLoadShowsTheErrorDialog() {
        val welcome = signIn()
        // The back end stops after sign-in, so the consent request for the tapped program fails.
        AppTestSupport.backEnd.stop()
        rows(welcome, R.id.program_list_rv).getChildAt(0).performClick()
        next()
        // The loading spinner is an alert dialog too, without a message.
        drive { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && !shadowOf(it).message.isNullOrEmpty() } == true }
    }

    /**
     * Copies program 103 as program 105 with peripheral 6. Finishing enrollment for it skips
     * pairing and goes straight to the reading instructions.
     */
    @Test
    fun enrollmentCompleteGoesStraightToReadingForADeviceThatNeedsNoPairing() {
        AppTestSupport.stop()
        // A consented program whose device (the pulse oximeter, peripheral 6) needs no pairing.
        AppTestSupport.start(seedWithCopy(103) { addProperty("peripheral_id", 6) })
        val welcome = signIn() as FragmentActivity
        // Program 105 is made the current program before EnrollmentCompleteActivity is started
        // directly, because the success button acts on RPMState's current program.
        RPMState.setCurrentProgram(Injection.createUserViewModel(welcome).getPatientConsent()!!.first { it.id == 105 })
        click(AppTestSupport.start(Intent(app, EnrollmentCompleteActivity::class.java)), R.id.enrollment_success_button)
        assertEquals(ReadingInstructionActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /** Signs in with the invitation already accepted, so the app opens the dashboard of the most recent active program. */
    private fun dashboard(): WelcomeToProgramActivity {
        // Accepts invitation 102 in the store before sign-in, so no invitation is pending and
        // sign-in opens the dashboard instead of the invitations screen.
        AppTestSupport.backEnd.store.enroll(102)
        return signIn() as WelcomeToProgramActivity
    }

    /**
     * Waits for the dashboard's container to hold a fragment and returns that fragment's class.
     */
    private fun shows(host: WelcomeToProgramActivity): Class<*> {
        drive { host.supportFragmentManager.findFragmentById(R.id.container) != null }
        return host.supportFragmentManager.findFragmentById(R.id.container)!!.javaClass
    }

    @Test
    fun theDashboardShowsTheSummaryOrTheNoMeasurementsScreenAndTheDrawerSwitchesPrograms() {
        val host = dashboard()
        // The sign-in opens it through openWelcomeToProgramPriority, which writes the flag as "is_cancel".
        assertTrue(host.isCancel)
        // The expected screen is computed from the same view model the app uses. With initial data
        // for the current program the dashboard shows the summary; otherwise it shows the
        // no-measurements screen.
        val expected = if (Injection.createUserViewModel(host).getIntialDataUploadProgramExist()!!.any { it.id == RPMState.currentProgramID })
            SummaryFragment::class.java else NoMeasurementsFragment::class.java
        assertEquals(expected, shows(host))
        assertEquals(RPMState.currentProgramName, host.findViewById<TextView>(R.id.program_toolbar_title).text.toString())

        // Switch to the blood-pressure program, which has readings.
        header(host).findViewById<View>(R.id.switch_programs).performClick()
        // Tapping switch programs fills this layout with one TextView per program. The row is
        // matched with startsWith, so any text after the name does not matter.
        val list = header(host).findViewById<android.widget.LinearLayout>(R.id.ll_programList_layout)
        (0 until list.childCount).map { list.getChildAt(it) as TextView }.first { it.text.startsWith("Blood Pressure Program") }.performClick()
        val switched = next() as WelcomeToProgramActivity
        // Picking a program writes it to RPMState and opens a new dashboard for it. Program 101
        // has readings, so the summary is shown.
        assertEquals(101, RPMState.currentProgramID)
        assertEquals(SummaryFragment::class.java, shows(switched))
    }

    @Test
    fun theDrawerOpensHomeDevicesSettingsHelpAndSignsOut() {
        // From the invitations screen, home opens the dashboard of an active program.
        val host = signIn() as FragmentActivity
        // Each drawer entry is tapped in turn and its started intent is taken straight away, so
        // the intents stay in the same order as the ids.
        val opened = listOf(R.id.home, R.id.manage_devices, R.id.settings, R.id.help).map {
            header(host).findViewById<View>(it).performClick()
            shadowOf(app).nextStartedActivity
        }
        assertEquals(listOf(WelcomeToProgramActivity::class.java, ManageDevicesActivity::class.java, SettingsActivity::class.java,
            HelpActivity::class.java).map { it.name }, opened.map { it.component!!.className })
        // Home must target one of the member's active programs, since the invitations screen has
        // no current program of its own.
        assertTrue(opened[0].getIntExtra("program_id", 0) in Injection.createUserViewModel(host).getActivePrograms()!!.map { it.id })
        // The logout count is read before signing out, so the later wait can only pass on a new
        // logout.
        val logouts = AppTestSupport.signIn.logoutCount
        header(host).findViewById<View>(R.id.sign_out_hamburger).performClick()
        // The sign-in library logs out from a background thread, starting its host activity on the way.
        assertTrue(next() is LoginScreen)
        drive { AppTestSupport.signIn.logoutCount > logouts }
    }

    /**
     * Opens help from the drawer of the given screen and returns the started HelpActivity.
     */
    private fun help(host: Activity): HelpActivity {
        header(host).findViewById<View>(R.id.help).performClick()
        return next() as HelpActivity
    }

    @Test
    fun contactUsShowsTheUsersRegionInEnglishAndSpanish() {
        val help = help(dashboard())
        click(help, R.id.contact_us_text)
        // The stand-in user lives in region NCA.
        assertTrue(visibleText(help, ContactUsFragment::class.java).contains("1-800-555-0100"))
        // Saves the default locale so the finally block can restore it. Without that, later tests
        // would run in Spanish.
        val english = Locale.getDefault()
        try {
            Locale.setDefault(Locale("es", "MX"))
            // Going back removes the contact page so that tapping again builds it anew in the
            // changed locale or region.
            help.onBackPressed()
            click(help, R.id.contact_us_text)
            // Waits until the back stack has two entries, so the contact page read next is the one
            // just opened and not the one before it.
            drive { help.supportFragmentManager.backStackEntryCount == 2 }
            assertTrue(visibleText(help, ContactUsFragment::class.java).contains("de lunes a viernes"))
            // A region that the file does not name falls back to MAS.
            RPMState.setCurrentUser(Gson().toJson(RPMState.currentUser.apply { region = "XYZ" }))
            help.onBackPressed()
            click(help, R.id.contact_us_text)
            drive { help.supportFragmentManager.backStackEntryCount == 2 }
            assertTrue(visibleText(help, ContactUsFragment::class.java).contains("1-800-555-0199"))
        } finally {
            Locale.setDefault(english)
        }
    }

    /** The seed with a copy of program [of] as program 105, changed by [change]. */
    private fun seed() = JsonParser.parseString(File("stubs/server/rpmserver/seed.json").readText()).asJsonObject

    /**
     * Example: seedWithCopy(101) { addProperty("program_name", "Second Blood Pressure Program") }
     * adds program 105 with program 101's device, so the two programs share a cuff. The id is set
     * before change runs, so change can override any field.
     */
    private fun seedWithCopy(of: Int, change: JsonObject.() -> Unit): RpmStore {
        val seed = seed()
        val programs = seed.getAsJsonArray("programs")
        // The copy is a deep copy, so later changes leave the original program unaffected. It is
        // appended to the end of the programs array.
        programs.add(programs.map { it.asJsonObject }.first { it["id"].asInt == of }.deepCopy().apply { addProperty("id", 105); change() })
        return RpmStore(seed)
    }

    @Test
    fun unenrollingWithAReasonEndsTheProgramAndUnbondsItsDeviceThatNoOtherProgramUses() {
        // Unenrolling from the only program that uses the cuff removes its bond.
        assertEquals(BluetoothDevice.BOND_NONE, unenrollFromTheBloodPressureProgramWithAPairedCuff().bondState)
        // No program uploads readings now: the daily reminder goes and its service stops.
        assertFalse(3002 in reminderIds())
        assertTrue(DailyNotificationService::class.java.name in stoppedServices())
    }

    @Test
    fun unenrollingKeepsADeviceThatAnotherProgramUses() {
        AppTestSupport.stop()
        AppTestSupport.start(seedWithCopy(101) { addProperty("program_name", "Second Blood Pressure Program") })
        // The copy of program 101 uses the same cuff, so after unenrolling from 101 the cuff stays
        // bonded.
        assertEquals(BluetoothDevice.BOND_BONDED, unenrollFromTheBloodPressureProgramWithAPairedCuff().bondState)
        // The other program still uploads readings: the daily reminder is set.
        assertTrue(3002 in reminderIds())
    }

    /**
     * Enters the dashboard, sets up a bonded cuff recorded as paired for program 101, and
     * unenrolls from 101 through help. Returns the cuff so callers can check its bond state.
     */
    private fun unenrollFromTheBloodPressureProgramWithAPairedCuff(): BluetoothDevice {
        val host = dashboard()
        // A cuff was paired for the blood-pressure program.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // The shadow device has a matching name and is marked as bonded and as having its bond
        // created. It is the adapter's only bonded device.
        val cuff: BluetoothDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(cuff).setName("BLESmart_0001")
        shadowOf(cuff).setCreatedBond(true)
        shadowOf(cuff).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).apply { setEnabled(true); setBondedDevices(setOf(cuff)) }
        // The stored device name is BLESmart_.*, which the cuff's name BLESmart_0001 matches when
        // read as a regular expression.
        Injection.createUserViewModel(host).insertDevice(DeviceEntity(peripheralID = 1, deviceName = "BLESmart_.*",
            measurementName = "blood_pressure", paired = true), "Blood Pressure Program")

        // The member is in the blood-pressure program.
        RPMState.setCurrentProgram(Injection.createUserViewModel(host).getByProgramId(101)!!)
        val help = help(host)
        val reason = unenroll(help, "Blood Pressure Program")
        // After unenrollment the store keeps program 101 with status 7 and the reason that was
        // chosen.
        assertEquals(7, AppTestSupport.backEnd.store.statusOf(101))
        val stored = AppTestSupport.backEnd.store.programs().getAsJsonArray("programs").first { it.asJsonObject["id"].asInt == 101 }
        assertEquals(reason, stored.asJsonObject["unenroll_reason"].asString)

        click(help, R.id.unenroll_okay_button)
        // Runs the work posted by the Okay button before RPMState is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // "Okay" moves the member on to a program still active.
        assertNotEquals(101, RPMState.currentProgramID)
        return cuff
    }

    /** Unenrolls from the program named [name] in [help], for the first reason offered, which it returns. */
    private fun unenroll(help: HelpActivity, name: String): String {
        // Opens the unenroll list, finds the row with the given program name, and starts that
        // program's unenroll flow.
        click(help, R.id.unenroll_text)
        val programs = rows(help, R.id.unenroll_rv)
        val program = (0 until programs.childCount).map { programs.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.uneroll_program_name).text == name }
        program.findViewById<View>(R.id.unenroll).performClick()
        drive { help.supportFragmentManager.findFragmentById(R.id.help_fragment_container) is UnenrollProgramFragment }
        // Opening the reason picker shows the completed_program option. Its text is read before it
        // is tapped, so the test can compare it with the reason stored on the server.
        click(help, R.id.please_select_text_view)
        val reason = help.findViewById<TextView>(R.id.completed_program).text.toString()
        click(help, R.id.completed_program)
        click(help, R.id.unenroll_button)
        // The success fragment appears only after the request has finished, so the store already
        // holds the new status once this wait passes.
        drive { help.supportFragmentManager.findFragmentById(R.id.help_fragment_container) is SuccessfullyUnEnrolled }
        return reason
    }

    /**
     * Takes stopped services from the shadow application until none remain. Each call consumes
     * them, so a second call sees only services stopped after the first.
     */
    private fun stoppedServices() = generateSequence { shadowOf(app).nextStoppedService }.map { it.component!!.className }.toList()

    @Test
    fun unenrollingTheLastProgramAwaitingItsDeviceCancelsItsReminderAndStopsItsService() {
        // Sign-in is needed to load the member's programs. The diabetes program's
        // waiting-for-device reminder 3001 is then scheduled.
        signIn()
        // The diabetes program has consent and waits for its device.
        assertTrue(3001 in reminderIds())
        unenroll(AppTestSupport.start(Intent(app, HelpActivity::class.java)) as HelpActivity, "Diabetes Program")
        assertFalse(3001 in reminderIds())
        assertTrue(InitialDataNotificationService::class.java.name in stoppedServices())
    }

    @Test
    fun settingsTurnBiometricSignInOnAndOff() {
        val host = dashboard()
        // Marks biometrics as available and saves the user name and opt-in, so the settings switch
        // starts checked.
        AppTestSupport.biometrics(true)
        SessionController.saveBiometricUserName(app, "rpmuser")
        SessionController.getPreferenceController(app).saveBiometricOptIn(true)
        header(host).findViewById<View>(R.id.settings).performClick()
        val settings = next()
        val switch = settings.findViewById<Switch>(R.id.biometrics_switch)
        drive { switch.isShown }
        assertTrue(switch.isChecked)
        switch.performClick()
        // Turning the switch off clears biometric sign-in right away.
        assertFalse(SessionController.canAuthenticateWithBiometrics())
        // Turning it on asks the sign-in library for a fresh sign-in, in its host activity.
        switch.performClick()
        drive { shadowOf(app).nextStartedActivity?.component?.className == FragmentHostActivity::class.java.name }
    }

    @Test
    fun settingsWithoutBiometricsOnTheDeviceHideTheSwitch() {
        // This test does not call biometrics(true). The settings screen shows the disabled text
        // and hides the switch.
        header(dashboard()).findViewById<View>(R.id.settings).performClick()
        val settings = next()
        drive { settings.findViewById<TextView>(R.id.biometrics_text)?.text == app.getString(R.string.biometrics_disabled) }
        assertEquals(View.GONE, settings.findViewById<View>(R.id.biometrics_switch).visibility)
    }

    @Test
    fun aReminderAlarmPostsItsNotificationWhoseTapStopsTheService() {
        signIn()
        // Finds the invitation reminder alarm. Its PendingIntent holds the intent that starts
        // PendingNotificationService.
        val alarm = alarms.scheduledAlarms.first { shadowOf(it.operation).requestCode == 3000 }
        val service = shadowOf(alarm.operation).savedIntent
        assertEquals(PendingNotificationService::class.java.name, service.component!!.className)
        // Runs the service with the alarm's intent, as the alarm would, so it posts notification
        // 3000.
        Robolectric.buildService(PendingNotificationService::class.java, service).create().startCommand(0, 1)
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(3000)
        assertNotNull(notification)
        // Starting the notification's content intent stands in for tapping it. That stops
        // PendingNotificationService.
        AppTestSupport.start(shadowOf(notification.contentIntent).savedIntent)
        assertEquals(PendingNotificationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
