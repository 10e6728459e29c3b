/*
 * Drives the signed-in dashboard from start to finish. Each test seeds the in-process back end's
 * store with one active program and optional readings, then signs in through the login screen. It
 * clicks through tabs, lists, filters, graphs and note editors, and asserts on views, chart
 * values, the device-cloud session's queue and the back end's stored readings. Every click is
 * followed by idling Robolectric's main looper, and work finished off the main thread is awaited
 * through until. Before each test the default zone is set to a whole-hour GMT offset of 12 minus
 * the UTC hour. At 03:40 UTC that gives "GMT+09:00" and a local time of 12:40, so readings set at
 * morning hours today always lie in the past. After each test the back end is stopped and the zone
 * is restored.
 */
package org.kp.consumer.remotepatientmonitoring.fragment

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.content.Intent
import android.os.Looper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TableLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnovel.mobile.Session
import com.belnovel.mobile.record.Biometrics
import com.belnovel.mobile.record.Diabetes
import com.github.mikephil.charting.charts.Chart
import com.github.mikephil.charting.charts.PieChart
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpContext
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kp.consumer.remotepatientmonitoring.AppStartTestRunner
import org.kp.consumer.remotepatientmonitoring.AppTestSupport
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.PairingInstructionActivity
import org.kp.consumer.remotepatientmonitoring.activity.WelcomeToProgramActivity
import org.kp.consumer.remotepatientmonitoring.util.graph.TargetZoneLineChart
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import rpmserver.Reading
import rpmserver.RpmStore

/** The dashboard host's screens, from the app's start after signing in, on what the back end computes from stored readings. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(AppStartTestRunner::class)
class DashboardScreensTest {
    /**
     * This is a getter, not a stored value, so backEnd is read at each use instead of once when
     * the test object is built.
     */
    private val server get() = AppTestSupport.backEnd

    private val zone = TimeZone.getDefault()

    /** Runs in a zone where it is now about noon, so that the day's readings at set hours lie behind and midnight far ahead. */
    @Before
    fun noon() = TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY))))

    @After
    fun stop() {
        AppTestSupport.stop()
        // The zone is restored after the back end is stopped, so later tests see the original
        // default.
        TimeZone.setDefault(zone)
    }

    /**
     * Every wait in this class goes through AppTestSupport.drive with the same 10_000 limit value.
     */
    private fun until(condition: () -> Boolean) = AppTestSupport.drive(10_000, condition)

    /** A reading [daysAgo] at [hour]:[minute]:59.999 (or now, if later) with its values by metric. */
    private fun reading(type: String, daysAgo: Int, hour: Int, vararg values: Pair<String, Double>, minute: Int = 0, notes: String = "") =
        Reading(server.store.newReadingId(), type, minOf(Calendar.getInstance().apply {
            // The day is moved back before the hour and minute are set. So daysAgo 1 with hour 8
            // gives yesterday 08:00:59.999 local time. minOf keeps a time still ahead today at
            // now, so no stored reading lies in the future.
            add(Calendar.DAY_OF_MONTH, -daysAgo); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 59); set(Calendar.MILLISECOND, 999)
        }.timeInMillis, System.currentTimeMillis()), values.toMap(), notes)

    /**
     * Signs in with [programId] the only active program of the member (the others left), [readings] stored besides the
     * seed's, and returns the dashboard that the app opens.
     */
    private fun dashboard(programId: Int = 101, before: () -> Unit = {}, readings: () -> List<Reading> = { emptyList() }): WelcomeToProgramActivity {
        // Of the seed's programs 101 to 104, all but programId are unenrolled with the reason
        // "moved". programId is then enrolled, so it is the member's only active program.
        AppTestSupport.start(RpmStore.fromFile().apply { listOf(101, 102, 103, 104).minus(programId).forEach { unenroll(it, "moved") }; enroll(programId) })
        // Readings are built only here, after start. reading calls server.store.newReadingId,
        // which needs the started back end.
        readings().forEach { server.store.addReading(programId, it) }
        // before runs after the store is filled and before the app launches. Server contexts it
        // adds are therefore in place for the app's first calls.
        before()
        val login = AppTestSupport.launch()
        // The cast fails the test if signing in lands anywhere other than the dashboard.
        return AppTestSupport.signIn(login, "rpmuser", "Passw0rd!") as WelcomeToProgramActivity
    }

    private fun <T : View> WelcomeToProgramActivity.view(id: Int): T = findViewById(id)

    private fun RecyclerView.row(position: Int): View {
        until { (adapter?.itemCount ?: 0) > position }
        // The list is measured and laid out at 1080 by 20000 pixels, so every row up to that
        // height is bound. Without this, findViewHolderForAdapterPosition finds no holder and the
        // !! throws.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 20000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * The fragment currently in the dashboard's container, compared by type in the navigation
     * checks.
     */
    private fun WelcomeToProgramActivity.shown() = supportFragmentManager.findFragmentById(R.id.container)

    @Test
    fun summaryShowsTheLatestReadingTheWeekAndTheGoals() {
        // A reading older than 7 days is in the range asked for, but not in the week's counts.
        val activity = dashboard { listOf(reading("blood_pressure", 8, 8, "systolic" to 150.0, "diastolic" to 96.0, "pulse" to 70.0)) }
        // Row 0 is program 101's blood pressure card. It shows 132/84, so the 150/96 reading from
        // eight days back is not taken as the latest.
        val card = activity.view<RecyclerView>(R.id.summary_rv).row(0)
        assertEquals("132/84", card.findViewById<TextView>(R.id.reading_measurement).text.toString())
        val pie = card.findViewById<PieChart>(R.id.pie_chart).data.getDataSetByIndex(0)
        // Both counts are parsed as floats so they can be compared directly with the pie entries'
        // y values.
        val within = card.findViewById<TextView>(R.id.within_range_number).text.toString().toFloat()
        val out = card.findViewById<TextView>(R.id.out_of_range_number).text.toString().toFloat()
        // 146/94 is above the goal: one reading of the week out of range, two within, in the pie's slice order.
        assertEquals(listOf(1f, 2f), listOf(out, within))
        // The pie's first slice is the out-of-range count and the second the within-range count,
        // the same numbers as the labels.
        assertEquals(listOf(out, within), (0 until pie.entryCount).map { pie.getEntryForIndex(it).y })

        card.findViewById<View>(R.id.show_goals_card).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // GoalsFragment is found by its tag only after the looper has been idled, because the
        // click's transaction runs as a posted task.
        val goals = activity.supportFragmentManager.findFragmentByTag("goalsFragment") as GoalsFragment
        assertTrue(goals.goalList.isNotEmpty())
        assertEquals(View.VISIBLE, goals.requireView().findViewById<View>(R.id.goals_rv).visibility)
    }

    @Test
    fun snapshotChartsOpenTheBloodPressureGraph() {
        val activity = dashboard()
        activity.view<View>(R.id.readings_tab).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // On program 101 the first snapshot card holds the blood pressure chart. Its "View" text
        // opens the hypertension graph in the container.
        val card = activity.view<RecyclerView>(R.id.snapshot_rv).row(0)
        val chart = card.findViewById<TargetZoneLineChart>(R.id.snapshot_lineChart)
        assertEquals(View.VISIBLE, chart.visibility)
        assertTrue(chart.data.dataSetCount > 0)
        card.findViewById<View>(R.id.snapshot_view_text).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.shown() is HypertensionGraphFragment)
    }

    private fun WelcomeToProgramActivity.click(id: Int) {
        view<View>(id).performClick()
        // Idling after each click lets posted fragment transactions and listeners run before the
        // caller's next check.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun WelcomeToProgramActivity.history(): List<String> {
        val list = view<RecyclerView>(R.id.data_list_rv)
        // row(0) first waits for at least one item and lays the list out. The rows are then read
        // in adapter order.
        list.row(0)
        return (0 until list.adapter!!.itemCount).map { list.row(it).findViewById<TextView>(R.id.card_reading_measurement).text.toString() }
    }

    @Test
    fun historyListsTheReadingsAndTriesAgain() {
        // The log book's call is refused until the member tries again; the dashboard says so with the default message.
        lateinit var down: HttpContext
        // The body is a status object with code 2001 sent with HTTP 200, so the refusal is carried
        // in the payload, not in the HTTP status.
        val refused = RpmStore.status(2001, "Refused").toString().toByteArray()
        // Java's HttpServer sends a request to the context with the longest matching path. This
        // context therefore answers the measurements call for region NCA, program 101, in place of
        // the back end.
        val activity = dashboard(before = { down = server.server.createContext("/region/NCA/member/programs/101/measurements") {
            it.sendResponseHeaders(200, refused.size.toLong()); it.responseBody.write(refused); it.close() } })
        val app = AppTestSupport.app
        // The alert's message is response_error filled with the unable_to_connect text and the
        // code 2001 from the refused body.
        until { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } == app.getString(R.string.response_error, app.getString(R.string.unable_to_connect), 2001) }
        activity.click(R.id.readings_tab)
        activity.click(R.id.list_button)
        // With the log book refused, the list shows its empty state.
        assertEquals(View.VISIBLE, activity.view<View>(R.id.no_data).visibility)
        // Once the context is removed, the next measurements call reaches the back end again.
        server.server.removeContext(down)
        activity.click(R.id.try_again_text)
        until { activity.view<RecyclerView>(R.id.data_list_rv).adapter?.itemCount == 3 }
        // The three seeded readings, newest first.
        assertEquals(listOf("132/84", "146/94", "128/82"), activity.history())
    }

    @Test
    fun filterKeepsTheReadingsOutOfRange() {
        val activity = dashboard()
        activity.click(R.id.readings_tab)
        activity.click(R.id.list_button)
        assertEquals(3, activity.history().size)
        activity.click(R.id.filter_view)
        assertTrue(activity.shown() is FilterFragment)
        activity.click(R.id.out_of_range)
        activity.click(R.id.apply_filter)
        assertTrue(activity.shown() is DataFragment)
        // Of the three, only 146/94 is above the goal, so it is the one the out-of-range filter
        // keeps.
        assertEquals(listOf("146/94"), activity.history())
    }

    @Test
    fun noMeasurementsGetStartedGoesToPairingTheMeter() {
        val activity = dashboard(103)
        // Program 103 has no readings added here, so the container opens on the no-measurements
        // screen.
        assertTrue(activity.shown() is NoMeasurementsFragment)
        activity.click(R.id.no_measurement_get_started_button)
        // nextStartedActivity is the intent Robolectric recorded for the start; the pairing screen
        // itself is not launched.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(PairingInstructionActivity::class.java.name, next.component!!.className)
        // The extra tells the pairing screen which meter to pair: glucose, for program 103.
        assertEquals("blood_glucose", next.getStringExtra("KEY_MEASUREMENT_TYPE"))
    }

    /**
     * Flattens every data set's y values in set order. A chart with no data yet gives an empty
     * list, so waits on values keep polling until it loads.
     */
    private fun Chart<*>.values(): List<Float> = data?.let { d ->
        (0 until d.dataSetCount).flatMap { i -> d.getDataSetByIndex(i).let { set -> (0 until set.entryCount).map { set.getEntryForIndex(it).y } } }
    } ?: emptyList()

    private fun WelcomeToProgramActivity.tab(position: Int) {
        // Tab positions mean different periods on different graphs; each test picks them by the
        // graph it opened.
        view<TabLayout>(R.id.tabsLayout).getTabAt(position)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bloodPressureByDayWeekAndMonthWithItsReadings() {
        val activity = dashboard()
        activity.openGraph()
        val chart = activity.view<Chart<*>>(R.id.lineChart)
        activity.tab(0)
        // In the day view today's systolic 132 is drawn, and yesterday's 146 is not.
        until { 132f in chart.values() }
        assertTrue(146f !in chart.values())
        // The day before holds the reading out of range, and next comes back to today.
        activity.click(R.id.left_icon)
        // Both conditions are checked, so the wait ends only once yesterday's data has replaced
        // today's.
        until { 146f in chart.values() && 132f !in chart.values() }
        activity.click(R.id.right_icon)
        until { 132f in chart.values() }
        activity.tab(1)
        until { 132f in chart.values() }
        activity.tab(2)
        until { 132f in chart.values() }
        // Besides the chart, the month view lists readings below it.
        assertTrue(activity.view<RecyclerView>(R.id.rv_below_graph).adapter!!.itemCount > 0)

        activity.click(R.id.view_all_textview)
        // The all-readings screen is found among all fragments, and there must be exactly one.
        val all = activity.supportFragmentManager.fragments.filterIsInstance<GraphReadingFragment>().single()
        val rows = all.requireView().findViewById<RecyclerView>(R.id.all_readings_rv)
        assertTrue(rows.adapter!!.itemCount > 0)
        rows.row(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Tapping a reading opens its note editor.
        assertTrue(activity.supportFragmentManager.fragments.any { it is DetailsNoteFragment })
    }

    @Test
    fun noteEditedFromTheHistoryIsSubmittedThroughTheSession() {
        val activity = dashboard()
        activity.click(R.id.readings_tab)
        activity.click(R.id.list_button)
        // Row 1 is the second-newest seeded reading, r2, whose note is "After coffee".
        activity.view<RecyclerView>(R.id.data_list_rv).row(1).findViewById<View>(R.id.smaller_cell_cardview).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val note = activity.supportFragmentManager.fragments.filterIsInstance<DetailsNoteFragment>().single().requireView()
        val text = note.findViewById<EditText>(R.id.notes_edit_text)
        assertEquals("After coffee", text.text.toString())
        text.setText("After a walk ")
        note.findViewById<View>(R.id.cancel).performClick()
        // The updated reading goes to the device-cloud session, trimmed, and the dashboard shows again.
        val record = Session.getInstance().queuedRecords.single() as Biometrics
        // The record carries id r2, the note with the trailing space typed above removed, and the
        // extra isUpdated set to true. It is checked before the looper is idled, so queuing
        // happens within the click itself.
        assertEquals(listOf("r2", "After a walk", true), listOf(record.recordID, record.comment, record.extras["isUpdated"]))
        shadowOf(Looper.getMainLooper()).idle()
        // Going back to the summary needs the idle, because that transaction is posted.
        assertTrue(activity.shown() is SummaryFragment)
    }

    @Test
    fun spO2NoteEditedFromTheGraphIsSubmittedAtTheReadingsTime() {
        lateinit var taken: Reading
        // taken keeps the reading so its id and time can be compared with the record.
        val activity = dashboard(104) { listOf(reading("oxygen_saturation", 0, 6, "spo2" to 95.0, "pulse" to 70.0).also { taken = it }) }
        activity.openGraph()
        activity.click(R.id.view_all_textview)
        val all = activity.supportFragmentManager.fragments.filterIsInstance<GraphReadingFragment>().single()
        all.requireView().findViewById<RecyclerView>(R.id.all_readings_rv).row(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val note = activity.supportFragmentManager.fragments.filterIsInstance<DetailsNoteFragment>().single().requireView()
        note.findViewById<EditText>(R.id.notes_edit_text).setText("Resting")
        note.findViewById<View>(R.id.cancel).performClick()
        // The graph's reading time carries milliseconds; the record keeps the reading's time to the second.
        val record = Session.getInstance().queuedRecords.single() as Biometrics
        // The reading's time ends in 59.999 seconds. Dividing by 1000 and multiplying back drops
        // the 999 milliseconds, for example ...59.999 becomes ...59.000.
        assertEquals(listOf(taken.id, "Resting", taken.time / 1000 * 1000), listOf(record.recordID, record.comment, record.timestamp.time))
    }

    @Test
    fun glucoseNoteAndMealTagEditedAreUploadedAndTheReopenedHistoryShowsThem() {
        // One glucose reading today at 07:00 with the note "Before a run", untagged as
        // blood_glucose.
        val activity = dashboard(103) { listOf(glucose(0, 7, "blood_glucose", 150.0, notes = "Before a run")) }
        // The reading's record in the device cloud, and a validated network for the upload.
        AppTestSupport.deviceCloud.store("org-1", "user-1", "diabetes", JsonObject().apply { addProperty("id", "r5") }, null)
        val cm = AppTestSupport.app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        activity.click(R.id.readings_tab)
        activity.click(R.id.list_button)
        activity.view<RecyclerView>(R.id.data_list_rv).row(0).findViewById<View>(R.id.smaller_cell_cardview).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val note = activity.supportFragmentManager.fragments.filterIsInstance<DetailsNoteFragment>().single().requireView()
        note.findViewById<EditText>(R.id.notes_edit_text).setText("Before lunch")
        // The pre-meal tag changes the reading's metric; the entries checked below must contain
        // premeal_glucose.
        note.findViewById<View>(R.id.pre_meal_text_view).performClick()
        note.findViewById<View>(R.id.cancel).performClick()
        // The updated record goes up under the reading's id, and the back end's reading changes.
        until { AppTestSupport.deviceCloud.records.any { it.record["comment"]?.asString == "Before lunch" } }
        // The range from 0 to Long.MAX_VALUE covers every stored reading. The first blood glucose
        // measurement's entries must hold both the note and the new metric.
        val entries = server.store.measurements(103, 0, Long.MAX_VALUE)!!.getAsJsonArray("measurements")
            .map { it.asJsonObject }.first { it["measurement_type"].asString == "blood_glucose" }.getAsJsonArray("entries")
        assertTrue(entries.toString(), entries.toString().contains("Before lunch") && entries.toString().contains("premeal_glucose"))
        // Save goes back to the cached history; the dashboard opened again loads the edited reading.
        until { activity.shown() is DataFragment }
        // A second dashboard is started directly by intent, without signing in again.
        val again = AppTestSupport.start(Intent(AppTestSupport.app, WelcomeToProgramActivity::class.java)) as WelcomeToProgramActivity
        again.click(R.id.readings_tab)
        again.click(R.id.list_button)
        val row = again.view<RecyclerView>(R.id.data_list_rv).row(0)
        // The row's icon is described as pre-meal, so the tag survived into the reloaded history.
        assertEquals(AppTestSupport.app.getString(R.string.pre_meal), row.findViewById<View>(R.id.card_reading_icon).contentDescription)
    }

    // ---------------------------------------------------------------- the rules these screens rest on

    @Test
    fun aReadingsSecondsAndMillisKeepItInItsMealSlot() {
        // 4:59:59.999 is overnight; read with seconds taken from the fraction it would pass 5:00, breakfast.
        val activity = dashboard(103) { listOf(glucose(0, 4, "premeal_glucose", 100.0, minute = 59)) }
        // The readings tab's snapshot cards are tried in order until the diabetes graph is shown.
        activity.openGraph(DiabetesGraphFragment::class.java)
        activity.tab(0)
        val table = activity.view<TableLayout>(R.id.demotable)
        until { table.childCount > 0 }
        val today = table.getChildAt(0) as ViewGroup
        // Cell 0 is the date; cells 1 and 2 are the overnight and breakfast slots. The
        // 04:59:59.999 reading's 100 sits in overnight, and breakfast stays empty.
        assertEquals(listOf("100", ""), listOf(1, 2).map { today.getChildAt(it).texts().last() })
    }

    @Test
    fun filterByMealTagKeepsTheFirstAndTheLastReadings() {
        val activity = dashboard(103) {
            listOf(glucose(0, 6, "premeal_glucose", 100.0), glucose(0, 7, "blood_glucose", 150.0), glucose(0, 9, "postmeal_glucose", 200.0))
        }
        activity.click(R.id.readings_tab)
        activity.click(R.id.list_button)
        // The history lists the readings newest first: 09:00, then 07:00, then 06:00.
        assertEquals(listOf("200", "150", "100"), activity.history())
        activity.click(R.id.filter_view)
        activity.click(R.id.pre_meal_text_view)
        activity.click(R.id.apply_filter)
        // The pre-meal tag keeps only the 06:00 reading; the untagged 150 is dropped.
        assertEquals(listOf("100"), activity.history())
        // Under the default dates, the first and the last day's readings stay in.
        activity.click(R.id.filter_view)
        activity.click(R.id.post_meal_text_view)
        activity.click(R.id.apply_filter)
        // Filtering again with post meal chosen leaves only the 09:00 reading, 200.
        assertEquals(listOf("200"), activity.history())
    }

    /**
     * Collects text depth-first in child order. Any TextView subclass counts as text, and views
     * that are neither TextView nor ViewGroup add nothing.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /** The texts of the list below the graph: the period's average and its readings. */
    private fun WelcomeToProgramActivity.below() = view<RecyclerView>(R.id.rv_below_graph).let { list ->
        (0 until (list.adapter?.itemCount ?: 0)).flatMap { list.row(it).texts() }
    }

    /** "View" on the weekly snapshot (the first, or the first that opens [graph]) opens its graph, which loads the week. */
    private fun WelcomeToProgramActivity.openGraph(graph: Class<*>? = null) {
        // position counts snapshot cards. The readings tab is clicked on every pass because the
        // previous "View" click left it. With graph null, one pass opens the first card's graph.
        var position = 0
        do {
            click(R.id.readings_tab)
            view<RecyclerView>(R.id.snapshot_rv).row(position++).findViewById<View>(R.id.snapshot_view_text).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        } while (graph != null && !graph.isInstance(shown()))
        // Whichever chart the graph uses, the wait ends once it has at least one value.
        until { listOf(R.id.lineChart, R.id.scatterChart).mapNotNull { findViewById<Chart<*>>(it) }.any { it.values().isNotEmpty() } }
    }

    /**
     * A blood glucose reading with a single metric, such as premeal_glucose or postmeal_glucose.
     */
    private fun glucose(daysAgo: Int, hour: Int, metric: String, value: Double, minute: Int = 0, notes: String = "") =
        reading("blood_glucose", daysAgo, hour, metric to value, minute = minute, notes = notes)

    @Test
    fun glucoseAsTheClassicMonthTableByDayAndByWeekWithMealAverages() {
        val activity = dashboard(103) {
            // Today: pre-meal 100 at 06:00, pre-meal 120 at 07:00 and post-meal 200 at 09:00.
            // Seven days ago: pre-meal 90 at 08:00.
            listOf(glucose(0, 6, "premeal_glucose", 100.0), glucose(0, 7, "premeal_glucose", 120.0),
                glucose(0, 9, "postmeal_glucose", 200.0), glucose(7, 8, "premeal_glucose", 90.0))
        }
        activity.openGraph(DiabetesGraphFragment::class.java)
        activity.tab(0)
        val table = activity.view<TableLayout>(R.id.demotable)
        until { table.childCount > 0 }
        // The meal header row stands above the day rows, unpadded: the cells of both are sized from the screen's width.
        val rows = table.parent as ViewGroup
        assertEquals(listOf(R.id.mealTable, R.id.demotable), (0 until rows.childCount).map { rows.getChildAt(it).id })
        assertEquals(0, rows.paddingLeft + rows.paddingTop)
        // Today's row comes first: the date, then one cell per meal slot; 200 after breakfast.
        val today = table.getChildAt(0) as ViewGroup
        // Child 3 is the slot after breakfast, and its last text is the 200 reading.
        assertEquals("200", today.getChildAt(3).texts().last())
        activity.tab(1)
        val chart = activity.view<Chart<*>>(R.id.scatterChart)
        // The day's axis is labelled with its meal periods, and its readings are today's.
        val periods = listOf(R.string.overnight, R.string.breakfast, R.string.lunch, R.string.dinner, R.string.bedtime).map { activity.getString(it) }
        val drawn = mutableListOf<String>()
        // This canvas records each text drawn instead of painting it, so the axis labels can be
        // read back.
        val canvas = object : Canvas(Bitmap.createBitmap(1080, 800, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { drawn += text }
        }
        // Each try clears and redraws. The filter keeps order and repeats, so a missing label, an
        // extra one or a wrong order keeps the wait going.
        until { drawn.clear(); chart.draw(canvas); drawn.filter { it in periods } == periods }
        // Today's three readings, sorted; the 90 from seven days ago is not in the day's view.
        assertEquals(listOf(100f, 120f, 200f), chart.values().sorted())
        activity.tab(2)
        val pre = activity.view<TextView>(R.id.pre_meal_ave_res_text_view)
        val post = activity.view<TextView>(R.id.post_meal_ave_res_text_view)
        // The week's pre-meal average is (100 + 120) / 2 = 110, and the post-meal average is the
        // single 200.
        until { pre.text.toString() == "110" && post.text.toString() == "200" }
        activity.click(R.id.left_icon)
        // The week before holds only the 90 pre-meal reading. Post meal shows "0" when there are
        // no readings.
        until { pre.text.toString() == "90" && post.text.toString() == "0" }
        activity.click(R.id.right_icon)
        until { pre.text.toString() == "110" }
    }

    @Test
    fun weightByWeekAndMonthWithTheAverageBelow() {
        val activity = dashboard(102) {
            // i % 2 gives hours 6 and 7. Today has 168 at 06:00 and 172 at 07:00; seven days ago
            // has 165 at 06:00 and 175 at 07:00.
            listOf(168.0 to 0, 172.0 to 0, 165.0 to 7, 175.0 to 7).mapIndexed { i, (v, days) -> reading("weight", days, 6 + i % 2, "body_weight" to v) }
        }
        activity.openGraph()
        val chart = activity.view<Chart<*>>(R.id.lineChart)
        // The week's readings, and below them the week's average.
        until { chart.values().sorted() == listOf(168f, 172f) && "170" in activity.below() }
        activity.click(R.id.left_icon)
        // Seven days back always falls in the previous Sunday-started week, which holds 165 and
        // 175.
        until { chart.values().sorted() == listOf(165f, 175f) }
        activity.click(R.id.right_icon)
        until { chart.values().sorted() == listOf(168f, 172f) }
        // A day's average a point, and below the month's average, of readings that all average 170.
        activity.tab(1)
        // Both days average 170, so the month's points and its average below are all 170.
        until { 170f in chart.values() && "170" in activity.below() }
    }

    @Test
    fun spO2ByDayWeekAndMonthWithTheAverageBelow() {
        val activity = dashboard(104) {
            // Today: SpO2 95 and 97 with pulse 70. Seven days ago: 92 and 100 with pulse 60.
            listOf(95.0 to 0, 97.0 to 0, 92.0 to 7, 100.0 to 7).mapIndexed { i, (v, days) ->
                reading("oxygen_saturation", days, 6 + i % 2, "spo2" to v, "pulse" to if (days == 0) 70.0 else 60.0)
            }
        }
        activity.openGraph()
        val chart = activity.view<Chart<*>>(R.id.lineChart)
        activity.tab(0)
        // The day's readings one by one, and listed below.
        until { chart.values() == listOf(95f, 97f, 70f, 70f) && activity.below().containsAll(listOf("95", "97")) }
        // A day's average a point, and below the week's average.
        activity.tab(1)
        // The week's single day averages (95 + 97) / 2 = 96, with pulse 70.
        until { chart.values() == listOf(96f, 70f) && "96" in activity.below() }
        activity.click(R.id.left_icon)
        // The previous week also averages (92 + 100) / 2 = 96, so only its pulse of 60 shows that
        // the week changed.
        until { chart.values() == listOf(96f, 60f) }
        activity.click(R.id.right_icon)
        until { chart.values() == listOf(96f, 70f) }
        // The month's average of the seeded and the new readings, all averaging 96.
        activity.tab(2)
        until { 96f in chart.values() && "96" in activity.below() }
    }
}
