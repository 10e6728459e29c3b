/*
 * Exercises the user view model end to end against an in-process RpmServer. Each loader returns
 * LiveData of Resource, and the test waits for a non-loading result while pumping Robolectric's
 * main looper. Setup points the app context at the test application, starts a fresh server, stores
 * the GUID that the test user carries, and resets the repository before building the view model.
 * Local storage is checked by polling the view model's getters. Server-side effects are checked by
 * reloading the program info.
 */
package org.kp.consumer.remotepatientmonitoring.viewmodel

import android.app.Application
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.Resource
import org.kp.consumer.remotepatientmonitoring.entity.UserEnrollmentProgram
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.util.SessionUtility
import org.kp.consumer.remotepatientmonitoring.util.addDays
import org.kp.consumer.remotepatientmonitoring.util.toMillis
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rpmserver.Reading
import rpmserver.RpmServer

/**
 * The data jobs as the screens call them: Injection.createUserViewModel, then UserViewModel,
 * UserRepository and RPMRetrofitClient against the back-end replacement server.
 */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class UserViewModelTest {
    private lateinit var server: RpmServer
    private lateinit var viewModel: UserViewModel
    /**
     * The same GUID is stored through SessionUtility in start, so the stored session and the
     * request user agree.
     */
    private val user = UserEnrollmentProgram().apply { guid = "guid-1"; region = "NCA" }

    @Before
    fun start() {
        RPMApplication.appContext = ApplicationProvider.getApplicationContext()
        server = RpmServer().start()
        SessionUtility.storeGUID("guid-1")
        // The reset runs on a separate thread, and get() blocks until it completes, so every test
        // builds its view model over a fresh repository.
        Executors.newSingleThreadExecutor().submit { Injection.resetRepository() }.get()
        // A new ViewModelStore for each test means no view model instance is shared between tests.
        viewModel = Injection.createUserViewModel(object : ViewModelStoreOwner {
            override val viewModelStore = ViewModelStore()
        })
    }

    @After
    fun stop() = server.stop()

    /**
     * Observes forever and ignores Loading. It idles the main looper every 5 ms until a Success or
     * Failure arrives or 10 seconds pass. On timeout result is still null, and the !! throws,
     * failing the test.
     */
    private fun <T> LiveData<Resource<T>>.await(): Resource<T> {
        var result: Resource<T>? = null
        observeForever { if (it !is Resource.Loading) result = it }
        val end = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return result!!
    }

    /**
     * The cast throws when the call ended in Failure, so a server error shows up as a test
     * failure.
     */
    private fun <T> LiveData<Resource<T>>.data() = (await() as Resource.Success).data

    /**
     * Builds a flat JSON object of string properties; for example, body("locale" to "es_MX") gives
     * {"locale":"es_MX"}.
     */
    private fun body(vararg pairs: Pair<String, String>) = JsonObject().apply { pairs.forEach { addProperty(it.first, it.second) } }

    /**
     * Reloads the program list from the server and reads one program's status id, so the test sees
     * status changes as the server holds them.
     */
    private fun serverStatus(id: Int) = viewModel.loadBelnovelProgramInfo(user).data().programs.first { it.id == id }.current_status.status_id

    @Test
    fun fetchesAndStoresTheUserAndSetsTheLocale() {
        val info = viewModel.loadBelnovelUserInfo(user).data()
        assertEquals("org-1", info.userInfo.belnovelOrgId)
        // The org id from the server is copied onto the user before the insert, so the stored row
        // can be checked for it.
        viewModel.insertUser(user.apply { belnovel_org_id = info.userInfo.belnovelOrgId })
        // The insert is launched on the main thread and written on IO.
        var stored: UserEnrollmentProgram? = null
        val end = System.currentTimeMillis() + 10_000
        while (stored == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // getUser reads local storage, so the loop ends as soon as the IO write is visible.
            stored = viewModel.getUser() as UserEnrollmentProgram?
        }
        assertEquals("org-1", stored!!.belnovel_org_id)

        // The locale reply also carries the minimum Android app version, which is checked below.
        val locale = viewModel.loadValdicLocale(user, body("locale" to "es_MX")).data()
        assertEquals("es_MX", locale.userInfo.userLocale)
        assertEquals("1.0", locale.userInfo.minVersionAndroid)
    }

    @Test
    fun storesTheProgramsAndSelectsThemByStatus() {
        // The programs are fetched from the server and then stored locally, and every selection
        // below reads the stored copy.
        viewModel.insertPrograms(viewModel.loadBelnovelProgramInfo(user).data())
        assertEquals(listOf(101, 103), viewModel.getActivePrograms()!!.map { it.id })
        assertEquals(listOf(102), viewModel.getPendingPrograms()!!.map { it.id })
        assertEquals(listOf(104), viewModel.getUnenrolledProgram()!!.map { it.id })
        assertEquals(listOf(103), viewModel.getPatientConsentOrDeviceAccountSync()!!.map { it.id })
        assertEquals(listOf(101), viewModel.getIntialDataUploadProgramExist()!!.map { it.id })
        assertEquals(setOf(103), viewModel.getProgramIdsByMeasurementType("blood_glucose"))
        assertEquals("Weight Program", viewModel.getByProgramId(102)!!.program_name)

        // Moving program 102 to status 4 adds it to the consent-or-device-sync selection, which
        // already held 103.
        viewModel.updateProgramStatus(102, 4)
        assertEquals(listOf(102, 103), viewModel.getPatientConsentOrDeviceAccountSync()!!.map { it.id })

        // Deleting the consent content keeps the programs; an unknown device is marked not found.
        runBlocking { viewModel.deleteContent().join() }
        assertEquals(4, viewModel.getPrograms()!!.programs.size)
        assertEquals("device_not_found", viewModel.getDeviceByPeripheralID(9).deviceName)
    }

    @Test
    fun enrollsRegistersASourceAndUnenrolls() {
        assertEquals("intro", viewModel.loadContent(user, 102).data().contents.first().type)

        // Program 102 is enrolled step by step, and each call is checked by the server's status
        // for it: 4 after posting the status, 5 after pairing a source, 7 after unenrolling.
        assertEquals(1000, viewModel.postBelnovelStatus(user, 102).data().status)
        assertEquals(4, serverStatus(102))
        viewModel.loadBelnovelPairingStatus(user, 102, body("measurement_type_name" to "weight", "source_name" to "belnovel")).data()
        assertEquals(5, serverStatus(102))
        viewModel.postBelnovelStatusUnEnroll(user, body("reason" to "Moved away"), 102).data()
        assertEquals(7, serverStatus(102))

        // A refused source call fails with the server's own description and status.
        val refused = viewModel.loadBelnovelPairingStatus(user, 102, body("measurement_type_name" to "spo2", "source_name" to "belnovel")).await()
        // await is used instead of data so the Failure is kept rather than cast away. Here 2001 is
        // the server's status code.
        assertEquals("Unknown measurement type spo2: 2001", (refused as Resource.Failure).errorMessage)
        // An unknown program id also ends in Failure.
        assertTrue(viewModel.loadContent(user, 999).await() is Resource.Failure)
    }

    @Test
    fun computesTheLogbookGraphsAndSnapshotFromTheReadings() {
        // A day that the seed's readings (all of the last weeks) leave empty.
        val today = GregorianCalendar(2024, Calendar.FEBRUARY, 14).time
        // Two readings, one and two minutes after the start of the day. The second has systolic
        // 150, which is above the goal of 140 checked below.
        server.store.addReading(101, Reading("n1", "blood_pressure", today.time + 60_000, mapOf("systolic" to 120.0, "diastolic" to 80.0, "pulse" to 60.0)))
        server.store.addReading(101, Reading("n2", "blood_pressure", today.time + 120_000, mapOf("systolic" to 150.0, "diastolic" to 70.0, "pulse" to 80.0)))

        // The window runs from the start of the day to the start of the next, so only the two
        // added readings fall inside it.
        val log = viewModel.loadLogBook(user, 101, today.toMillis(), today.addDays(1).toMillis()).data().measurements.single()
        // Each blood pressure reading yields three entries (systolic, diastolic, pulse), with the
        // newer reading first.
        assertEquals(listOf("n2", "n2", "n2", "n1", "n1", "n1"), log.entries.map { it.id })
        val systolic = log.dashboard_summary.first { it.metric_type == "systolic" }
        // The average of 120 and 150 is 135. Only 150 exceeds the goal maximum of 140, so one
        // reading is out of range.
        assertEquals(135.0, systolic.average.toDouble(), 0.0)
        assertEquals(1, systolic.out_of_range)
        assertEquals(140f, systolic.goalMax)

        val day = viewModel.loadGraphData(user, 101, today.toMillis(), "day", "blood_pressure").data().graph
        // The day graph has one entry per reading in time order: 120/80 is Normal and 150/70 is
        // Hyper.
        assertEquals(listOf("Normal", "Hyper"), day.entries.map { it.reading_interpretation })
        val week = viewModel.loadGraphData(user, 101, today.toMillis(), "week", "blood_pressure").data().graph
        // The week graph folds the day into a single entry. Its systolic is the average, 135, and
        // it keeps both individual readings.
        assertEquals("135", week.entries.single().systolic)
        assertEquals(2, week.entries.single().individual_readings.size)
        assertEquals("140", week.goals.systolic)

        val snapshot = viewModel.loadSnapshotGraphData(user, 101, today.toMillis()).data().graph.single()
        // The weekly diastolic average is (80 + 70) / 2 = 75.
        assertEquals("75", snapshot.weeklyAvg.diastolic)
    }
}
