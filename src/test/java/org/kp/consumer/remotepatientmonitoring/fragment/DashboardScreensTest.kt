package org.kp.consumer.remotepatientmonitoring.fragment

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnovel.mobile.Session
import com.belnovel.mobile.record.Biometrics
import com.github.mikephil.charting.charts.Chart
import com.github.mikephil.charting.charts.PieChart
import com.google.android.material.tabs.TabLayout
import com.sun.net.httpserver.HttpContext
import java.util.Calendar
import org.junit.After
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
import rpmserver.Reading
import rpmserver.RpmStore

/** The dashboard host's screens, from the app's start after signing in, on what the back end computes from stored readings. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(AppStartTestRunner::class)
class DashboardScreensTest {
    private val server get() = AppTestSupport.backEnd

    @After
    fun stop() = AppTestSupport.stop()

    private fun until(condition: () -> Boolean) = AppTestSupport.drive(10_000, condition)

    /** A reading [daysAgo] at [hour] (or now, if later) with its values by metric. */
    private fun reading(type: String, daysAgo: Int, hour: Int, vararg values: Pair<String, Double>, notes: String = "") =
        Reading(server.store.newReadingId(), type, minOf(Calendar.getInstance().apply {
            add(Calendar.DAY_OF_MONTH, -daysAgo); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0)
        }.timeInMillis, System.currentTimeMillis()), values.toMap(), notes)

    /**
     * Signs in with [programId] the only active program of the member (the others left), [readings] stored besides the
     * seed's, and returns the dashboard that the app opens.
     */
    private fun dashboard(programId: Int = 101, readings: () -> List<Reading> = { emptyList() }, before: () -> Unit = {}): WelcomeToProgramActivity {
        AppTestSupport.start(RpmStore.fromFile().apply { listOf(101, 102, 103, 104).minus(programId).forEach { unenroll(it, "moved") }; enroll(programId) })
        readings().forEach { server.store.addReading(programId, it) }
        before()
        val login = AppTestSupport.launch()
        return AppTestSupport.signIn(login, "rpmuser", "Passw0rd!") as WelcomeToProgramActivity
    }

    private fun <T : View> WelcomeToProgramActivity.view(id: Int): T = findViewById(id)

    private fun RecyclerView.row(position: Int): View {
        until { (adapter?.itemCount ?: 0) > position }
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 20000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun WelcomeToProgramActivity.shown() = supportFragmentManager.findFragmentById(R.id.container)

    @Test
    fun summaryShowsTheLatestReadingTheWeekAndTheGoals() {
        val activity = dashboard()
        val card = activity.view<RecyclerView>(R.id.summary_rv).row(0)
        assertEquals("132/84", card.findViewById<TextView>(R.id.reading_measurement).text.toString())
        val pie = card.findViewById<PieChart>(R.id.pie_chart).data.getDataSetByIndex(0)
        val within = card.findViewById<TextView>(R.id.within_range_number).text.toString().toFloat()
        val out = card.findViewById<TextView>(R.id.out_of_range_number).text.toString().toFloat()
        // 146/94 is above the goal: one reading out of range, two within, in the pie's slice order.
        assertEquals(listOf(1f, 2f), listOf(out, within))
        assertEquals(listOf(out, within), (0 until pie.entryCount).map { pie.getEntryForIndex(it).y })

        card.findViewById<View>(R.id.show_goals_card).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val goals = activity.supportFragmentManager.findFragmentByTag("goalsFragment") as GoalsFragment
        assertTrue(goals.goalList.isNotEmpty())
        assertEquals(View.VISIBLE, goals.requireView().findViewById<View>(R.id.goals_rv).visibility)
    }

    @Test
    fun snapshotChartsOpenTheBloodPressureGraph() {
        val activity = dashboard()
        activity.view<View>(R.id.readings_tab).performClick()
        shadowOf(Looper.getMainLooper()).idle()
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
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun WelcomeToProgramActivity.history(): List<String> {
        val list = view<RecyclerView>(R.id.data_list_rv)
        list.row(0)
        return (0 until list.adapter!!.itemCount).map { list.row(it).findViewById<TextView>(R.id.card_reading_measurement).text.toString() }
    }

    @Test
    fun historyListsTheReadingsAndTriesAgain() {
        // The log book's call fails until the member tries again.
        lateinit var down: HttpContext
        val activity = dashboard { down = server.server.createContext("/region/NCA/member/programs/101/measurements") { it.sendResponseHeaders(503, -1); it.close() } }
        activity.click(R.id.readings_tab)
        activity.click(R.id.list_button)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.no_data).visibility)
        server.server.removeContext(down)
        activity.click(R.id.try_again_text)
        until { activity.view<RecyclerView>(R.id.data_list_rv).adapter?.itemCount == 3 }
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
        assertEquals(listOf("146/94"), activity.history())
    }

    @Test
    fun noMeasurementsGetStartedGoesToPairingTheMeter() {
        val activity = dashboard(103)
        assertTrue(activity.shown() is NoMeasurementsFragment)
        activity.click(R.id.no_measurement_get_started_button)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(PairingInstructionActivity::class.java.name, next.component!!.className)
        assertEquals("blood_glucose", next.getStringExtra("KEY_MEASUREMENT_TYPE"))
    }

    private fun Chart<*>.values(): List<Float> = data?.let { d ->
        (0 until d.dataSetCount).flatMap { i -> d.getDataSetByIndex(i).let { set -> (0 until set.entryCount).map { set.getEntryForIndex(it).y } } }
    } ?: emptyList()

    private fun WelcomeToProgramActivity.tab(position: Int) {
        view<TabLayout>(R.id.tabsLayout).getTabAt(position)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bloodPressureByDayWeekAndMonthWithItsReadings() {
        val activity = dashboard()
        activity.click(R.id.readings_tab)
        activity.view<RecyclerView>(R.id.snapshot_rv).row(0).findViewById<View>(R.id.snapshot_view_text).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val chart = activity.view<Chart<*>>(R.id.lineChart)
        activity.tab(0)
        until { 132f in chart.values() }
        assertTrue(146f !in chart.values())
        // The day before holds the reading out of range, and next comes back to today.
        activity.click(R.id.left_icon)
        until { 146f in chart.values() && 132f !in chart.values() }
        activity.click(R.id.right_icon)
        until { 132f in chart.values() }
        activity.tab(1)
        until { 132f in chart.values() }
        activity.tab(2)
        until { 132f in chart.values() }
        assertTrue(activity.view<RecyclerView>(R.id.rv_below_graph).adapter!!.itemCount > 0)

        activity.click(R.id.view_all_textview)
        val all = activity.supportFragmentManager.fragments.filterIsInstance<GraphReadingFragment>().single()
        val rows = all.requireView().findViewById<RecyclerView>(R.id.all_readings_rv)
        assertTrue(rows.adapter!!.itemCount > 0)
        rows.row(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.fragments.any { it is DetailsNoteFragment })
    }

    @Test
    fun noteEditedFromTheHistoryIsSubmittedThroughTheSession() {
        val activity = dashboard()
        activity.click(R.id.readings_tab)
        activity.click(R.id.list_button)
        activity.view<RecyclerView>(R.id.data_list_rv).row(1).findViewById<View>(R.id.smaller_cell_cardview).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val note = activity.supportFragmentManager.fragments.filterIsInstance<DetailsNoteFragment>().single().requireView()
        val text = note.findViewById<EditText>(R.id.notes_edit_text)
        assertEquals("After coffee", text.text.toString())
        text.setText("After a walk ")
        note.findViewById<View>(R.id.cancel).performClick()
        // The updated reading goes to the device-cloud session, trimmed, and the dashboard shows again.
        val record = Session.getInstance().queuedRecords.single() as Biometrics
        assertEquals(listOf("r2", "After a walk", true), listOf(record.recordID, record.comment, record.extras["isUpdated"]))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.shown() is SummaryFragment)
    }
}
