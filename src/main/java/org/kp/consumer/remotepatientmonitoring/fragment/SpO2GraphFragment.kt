/*
 * Shows a user's SpO2 readings as a line chart with a list below it, for one day, week or month at
 * a time chosen by three tabs, with left and right arrows to step between periods. Selecting a tab
 * maps its position to a GraphMode and calls reloadCurrentGraph, which dispatches to loadDayData,
 * loadWeekData or loadMonthData. Each of these sets the title, then either redraws the graph kept
 * from the last successful fetch or calls loadGraphData to observe the view model's LiveData. The
 * hasDay/Week/MonthBeenCreated flags choose between those two paths: arrow taps, pausing and
 * opening the readings screen clear them, and only a successful fetch sets them.
 * currentDay/Week/Month hold the offset being requested, while offsetDay/Week/Month take that
 * value only on success and are what reloads and saved state use.
 */
package org.kp.consumer.remotepatientmonitoring.fragment

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson

import java.util.ArrayList
import java.util.Date

import kotlinx.android.synthetic.main.fragment_spo2_graph.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.kp.analytics.core.KPAnalytics
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.adapter.ProgramHistoricalDataAdapter
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.Graph
import org.kp.consumer.remotepatientmonitoring.entity.IndividualReading
import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType
import org.kp.consumer.remotepatientmonitoring.entity.Resource
import org.kp.consumer.remotepatientmonitoring.entity.UserEnrollmentProgram
import org.kp.consumer.remotepatientmonitoring.entity.getAllIndividualReadings
import org.kp.consumer.remotepatientmonitoring.entity.getIndividualDayReading
import org.kp.consumer.remotepatientmonitoring.util.FragmentActivityListener
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.addDays
import org.kp.consumer.remotepatientmonitoring.util.addMonths
import org.kp.consumer.remotepatientmonitoring.util.addWeeks
import org.kp.consumer.remotepatientmonitoring.util.day
import org.kp.consumer.remotepatientmonitoring.util.formatToDayDateDefaults
import org.kp.consumer.remotepatientmonitoring.util.getBeginningOfDay
import org.kp.consumer.remotepatientmonitoring.util.getBeginningOfMonth
import org.kp.consumer.remotepatientmonitoring.util.isSameDay
import org.kp.consumer.remotepatientmonitoring.util.monthName
import org.kp.consumer.remotepatientmonitoring.util.monthShortName
import org.kp.consumer.remotepatientmonitoring.util.toMillis
import org.kp.consumer.remotepatientmonitoring.util.weekEndDate
import org.kp.consumer.remotepatientmonitoring.util.weekStartDate
import org.kp.consumer.remotepatientmonitoring.util.year
import org.kp.consumer.remotepatientmonitoring.util.graph.RPMSpO2GraphUtil
import org.kp.consumer.remotepatientmonitoring.util.graph.TargetZoneLineChart
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import org.kp.consumer.remotepatientmonitoring.viewmodel.UserViewModel

@Suppress("LargeClass")
class SpO2GraphFragment : BaseFragment() {

    /**
     * Created on first access, in onViewCreated; it supplies both the enrolled user and the graph
     * LiveData used by loadGraphData.
     */
    private val viewModel: UserViewModel by lazy { Injection.createUserViewModel(this) }
    /**
     * Assigned in onViewCreated before the tab listener is added, and loadGraphData reads it, so
     * no load can start before that point.
     */
    private lateinit var userEnrollmentProgram: UserEnrollmentProgram
    /**
     * Per-mode cache flags: true means the matching dayGraph/weekGraph/monthGraph holds the graph
     * for the displayed period, so loadXData redraws it without a fetch. Only loadGraphData's
     * success branch sets them, and it does so after assigning the graph, so the cached branch
     * never reads an unset lateinit.
     */
    private var hasMonthBeenCreated = false
    private var hasDayBeenCreated = false
    private var hasWeekBeenCreated = false
    /**
     * Set by onPause and when the readings list opens; it makes onResume reselect currentTabPos
     * instead of the default tabPos.
     */
    var isFromBackButton = false
    /**
     * Set when graph state is restored from a saved Bundle; the next onTabUnselected skips saving
     * scroll positions once and clears it.
     */
    var isFromSummary = false
    private lateinit var listBelowGraphAdapter: ProgramHistoricalDataAdapter
    /**
     * One-element lists holding the average from the last successful month or week fetch, reused
     * by the cached path so the list keeps its summary row.
     */
    var storedMonthAve: MutableList<Any> = mutableListOf()
    var storedWeekAve: MutableList<Any> = mutableListOf()
    /**
     * These are assigned only in loadGraphData's success branch; see the cache flags above.
     */
    lateinit var dayGraph: Graph
    lateinit var monthGraph: Graph
    lateinit var weekGraph: Graph
    private var fragmentActivityListener: FragmentActivityListener? = null
    var list: ArrayList<String> = ArrayList()
    var toolbarTitle = ""
    /**
     * Starts as WEEK and is changed only by setTabs; loadGraphData compares it to the mode it
     * captured so it can drop late responses.
     */
    internal var currentDatatype = RPMSpO2GraphUtil.GraphMode.WEEK
    /**
     * WEEK's index, so the week tab is selected on first resume unless isFromBackButton says to
     * use currentTabPos.
     */
    override var tabPos = currentDatatype.index
    private var TAG = "SpO2GraphFragment"
    val dismissClickListener = DialogInterface.OnClickListener { dialog, _ ->
        dialog.dismiss()
    }

    /**
     * Acts as the navigation lock: the arrow listeners and reloadCurrentGraph clear it before a
     * load, and the cached path, the success branch and the failure branch set it again.
     */
    fun setArrowsEnabled(isEnable: Boolean) {
        right_icon.isEnabled = isEnable
        left_icon.isEnabled = isEnable
    }

    override fun onAttach(context: Context) {
        // The safe cast leaves the listener null when the host does not implement
        // FragmentActivityListener, which turns these calls into no-ops.
        fragmentActivityListener = context as? FragmentActivityListener
        fragmentActivityListener?.hideSwitchFragmentButtons()
        fragmentActivityListener?.displayBottomBar()
        fragmentActivityListener?.showToolbar()
        super.onAttach(context)
        checkPrevFragment(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A restored Bundle is applied only when isDataRefreshed is false; isFromSummary then
        // stops the first tab switch from overwriting the restored scroll positions.
        savedInstanceState?.let {
            if (!isDataRefreshed) {
                getSavedStateGraph(it)
                isFromSummary = true
            }
        }
        return inflater.inflate(R.layout.fragment_spo2_graph, container, false)
    }

    override fun onPause() {
        super.onPause()
        KPLog.d("tag", "onpause")
        // Create graphs only when current Tab graphs are not created
        when (currentTabPos) {
            0 -> {
                hasDayBeenCreated = false
            }
            1 -> hasWeekBeenCreated = false
            2 -> hasMonthBeenCreated = false
        }
        // Makes onResume reselect the tab the user was on rather than the default tabPos.
        isFromBackButton = true
    }

    override fun onResume() {
        super.onResume()
        // Read again on every resume; all calls are skipped when the host does not implement the
        // interface.
        fragmentActivityListener = context as? FragmentActivityListener
        fragmentActivityListener?.displayBottomBar()
        fragmentActivityListener?.displaySwitchFragmentButtons()
        fragmentActivityListener?.showToolbar()
        fragmentActivityListener?.unlockDrawbaleMenu()
        // select() on a new tab fires onTabSelected and on the current tab fires onTabReselected;
        // both paths call setTabs, so each resume redraws or refetches the graph.
        if (isFromBackButton) {
            tabsLayout.getTabAt(currentTabPos)?.select()
        } else {
            tabsLayout.getTabAt(tabPos)?.select()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the committed offsets, not currentDay/Week/Month, so a request still in flight or
        // one that failed is not restored.
        setSavedStateGraph(
            outState,
            currentTabPos,
            offsetMonth,
            offsetDay,
            offsetWeek,
            tab0Scroll,
            tab1Scroll,
            tab2Scroll
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The user must be read before any arrow or tab can trigger loadGraphData.
        userEnrollmentProgram = viewModel.getUser()
        // The prefix decrement applies the new offset before the load. For example, with
        // currentWeek at 0 a tap makes it -1 and loads the week containing the date one week ago.
        left_icon.setOnClickListener {
            // this inside the lambda is the fragment, so both arrows and the @Synchronized
            // reloadCurrentGraph share one monitor.
            synchronized(this) {
                // The enabled check and the disabling of both arrows stop a second tap from moving
                // the offset again before the first load ends; a load re-enables them when it
                // finishes from cache, succeeds or fails.
                if (left_icon.isEnabled) {
                    setArrowsEnabled(false)
                    when (currentDatatype) {
                        RPMSpO2GraphUtil.GraphMode.DAY -> {
                            hasDayBeenCreated = false
                            loadDayData(Date().addDays(--currentDay))
                        }
                        RPMSpO2GraphUtil.GraphMode.WEEK -> {
                            hasWeekBeenCreated = false
                            loadWeekData(Date().addWeeks(--currentWeek))
                        }
                        RPMSpO2GraphUtil.GraphMode.MONTH -> {
                            hasMonthBeenCreated = false
                            loadMonthData(Date().addMonths(--currentMonth))
                        }
                    }
                }
            }
        }

        // Mirrors the left arrow but increments the offset; the arrow is hidden while the shown
        // date is today, so from offset 0 the visible controls cannot move forward.
        right_icon.setOnClickListener {
            synchronized(this) {
                if (right_icon.isEnabled) {
                    setArrowsEnabled(false)
                    when (currentDatatype) {
                        RPMSpO2GraphUtil.GraphMode.DAY -> {
                            hasDayBeenCreated = false
                            loadDayData(Date().addDays(++currentDay))
                        }
                        RPMSpO2GraphUtil.GraphMode.WEEK -> {
                            hasWeekBeenCreated = false
                            loadWeekData(Date().addWeeks(++currentWeek))
                        }
                        RPMSpO2GraphUtil.GraphMode.MONTH -> {
                            hasMonthBeenCreated = false
                            loadMonthData(Date().addMonths(++currentMonth))
                        }
                    }
                }
            }
        }

        // Set click listener for try again text
        try_again_text.setOnClickListener {
            // Reloads the last committed offset of the current mode, not the offset whose fetch
            // failed.
            reloadCurrentGraph()
        }

        // set below graph recycler view
        with(rv_below_graph) {
            // The adapter is kept in a field because every load path hands it the new readings.
            layoutManager = LinearLayoutManager(context)
            listBelowGraphAdapter = ProgramHistoricalDataAdapter(context)
            adapter = listBelowGraphAdapter
        }
        // Each tab gets a custom black, centred TextView whose text auto-sizes from 8 to 10 sp in
        // 1 sp steps.
        for (i in 0 until tabsLayout.tabCount) {
            val tab = tabsLayout.getTabAt(i)
            val tabTextView = TextView(RPMApplication.appContext)
            with(tabTextView) {
                setTextColor(Color.BLACK)
                text = tab?.text
                gravity = Gravity.CENTER
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    this, 8, 10, 1, TypedValue.COMPLEX_UNIT_SP
                )
            }
            tab?.customView = tabTextView
        }

        // Added last, after the views and adapter exist; the first load comes from the tab
        // selection in onResume.
        tabsLayout.addOnTabSelectedListener(TabChangeListener())
    }

    /**
     * Maps the tab position to a mode, for example 2 to MONTH; a null tab or any other position
     * falls back to WEEK. The analytics event is recorded on every call, including reselection.
     */
    fun setTabs(tab: TabLayout.Tab?) {
        currentDatatype = when (tab?.position) {
            0 -> {
                RPMSpO2GraphUtil.GraphMode.DAY
            }
            1 -> {
                RPMSpO2GraphUtil.GraphMode.WEEK
            }
            2 -> {
                RPMSpO2GraphUtil.GraphMode.MONTH
            }
            else -> {
                RPMSpO2GraphUtil.GraphMode.WEEK
            }
        }
        KPAnalytics.recordEvent(
            getString(
                R.string.analytics_graph_open,
                RPMState.currentProgramName,
                currentDatatype.toString()
            )
        )
        reloadCurrentGraph()
    }

    /**
     * Both callbacks only log; chart taps change nothing in the fragment.
     */
    inner class ChartClickListener : OnChartValueSelectedListener {
        override fun onNothingSelected() {
            KPLog.d(TAG, "onNothingSelected")
        }

        override fun onValueSelected(e: Entry?, h: Highlight?) {
            KPLog.d(TAG, "onValueSelected")
        }
    }

    /**
     * Built on every load that shows readings, and it prepares the readings screen up front for
     * the list it receives.
     */
    inner class ReadingClickListener(list: List<IndividualReading>) :
        View.OnClickListener {
        private val graphReadingFragment = GraphReadingFragment()
        private val readings = list

        /**
         * The event is recorded when the listener is constructed, so it counts loads rather than
         * taps on the view-all text.
         */
        init {
            KPAnalytics.recordEvent(
                getString(
                    R.string.analytics_graph_view_all,
                    RPMState.currentProgramName,
                    currentDatatype.toString()
                )
            )
            // The arguments capture toolbarTitle and currentDatatype as they are at construction;
            // show_time_first is true only in DAY mode.
            graphReadingFragment.arguments = Bundle().apply {
                putString("graph_reading_fragment", Gson().toJson(list))
                putString("week_title_text", toolbarTitle)
                putBoolean("show_time_first", currentDatatype == RPMSpO2GraphUtil.GraphMode.DAY)
                putString("KEY_MEASUREMENT_TYPE", ProgramMeasurementType.SP02.typeName)
            }
        }

        override fun onClick(view: View?) {
            // An empty list does nothing; the load paths also disable the view-all text in that
            // case.
            if (readings.isNotEmpty()) {
                // Create graphs only when current Tab graphs are not created
                when (currentTabPos) {
                    0 -> {
                        hasDayBeenCreated = false
                    }
                    1 -> hasWeekBeenCreated = false
                    2 -> hasMonthBeenCreated = false
                }
                isFromBackButton = true
                (context as? FragmentActivity)?.run {
                    supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.container, graphReadingFragment)
                        .addToBackStack(null)
                        .commit()
                }
            }
        }
    }

    /**
     * The title and arrow visibility are updated before the cache check, so both paths show the
     * requested day.
     */
    fun loadDayData(graphDay: Date) {
        selected_date.text = graphDay.formatToDayDateDefaults()
        toolbarTitle = graphDay.formatToDayDateDefaults()
        updateTodayArrowVisibility(graphDay)
        if (!hasDayBeenCreated) {
            lineChart.invalidate()
            lineChart.clear()
            // The fetch starts at midnight of graphDay in millis, while graphDay itself is passed
            // on for drawing.
            loadGraphData(toMillis(graphDay.getBeginningOfDay()), graphDay)
        } else {
            // Readings are sorted newest first, for both the view-all screen and the list.
            val dayList = dayGraph.getIndividualDayReading().sortedByDescending {
                it.time
            }
            view_all_textview.setOnClickListener(ReadingClickListener(dayList))
            view_all_textview.isEnabled = dayList.isNotEmpty()
            RPMSpO2GraphUtil.showDataSet(
                graphDay,
                dayGraph,
                currentDatatype,
                lineChart,
                ChartClickListener(),
                activity
            )
            // The day list is given only the readings, with no average row, unlike week and month.
            listBelowGraphAdapter.setList(dayList)
            setArrowsEnabled(true)
            no_data_layout.visibility = View.GONE
            parent_graph_layout.visibility = View.VISIBLE
            dismissLoadingSpinner()
        }
    }

    fun loadWeekData(graphDate: Date) {
        // Each helper gets its own Date copy, so graphDate reaches updateTodayArrowVisibility and
        // loadGraphData unchanged whatever the helpers do with their argument.
        val startDate = weekStartDate(Date(graphDate.time), 1)
        val endDate = weekEndDate(Date(graphDate.time), 7)
        // The title joins the short month name, day and year of the start and end dates, separated
        // by " - ".
        val showDate = "${startDate.monthShortName()} ${startDate.day()} ${startDate.year()} - " +
            "${endDate.monthShortName()} ${endDate.day()} ${endDate.year()}"
        toolbarTitle = showDate
        selected_date.text = showDate
        updateTodayArrowVisibility(graphDate)
        if (!hasWeekBeenCreated) {
            lineChart.invalidate()
            lineChart.clear()
            // The week is fetched from the start of its first day, but the arrow check and the
            // drawing use graphDate.
            loadGraphData(toMillis(startDate.getBeginningOfDay()), graphDate)
        } else {
            val weekList = weekGraph.getAllIndividualReadings().sortedByDescending {
                it.time
            }
            view_all_textview.setOnClickListener(ReadingClickListener(weekList))
            view_all_textview.isEnabled = weekList.isNotEmpty()
            RPMSpO2GraphUtil.showDataSet(
                graphDate,
                weekGraph,
                currentDatatype,
                lineChart,
                ChartClickListener(),
                activity
            )
            setArrowsEnabled(true)
            // The week list also gets the title, which the day and month lists do not.
            listBelowGraphAdapter.setList(storedWeekAve, weekList, toolbarTitle)
            no_data_layout.visibility = View.GONE
            parent_graph_layout.visibility = View.VISIBLE
            dismissLoadingSpinner()
        }
    }

    fun loadMonthData(graphMonth: Date) {
        // The title is the full month name and year of graphMonth.
        val showDate = "${graphMonth.monthName()} ${graphMonth.year()}"
        selected_date.text = showDate
        toolbarTitle = showDate
        updateTodayArrowVisibility(graphMonth)
        if (!hasMonthBeenCreated) {
            lineChart.invalidate()
            lineChart.clear()
            // The month is fetched from the first moment of graphMonth's month.
            loadGraphData(toMillis(graphMonth.getBeginningOfMonth()), graphMonth)
        } else {
            val monthList = monthGraph.getAllIndividualReadings().sortedByDescending {
                it.time
            }
            view_all_textview.setOnClickListener(ReadingClickListener(monthList))
            view_all_textview.isEnabled = monthList.isNotEmpty()
            RPMSpO2GraphUtil.showDataSet(
                graphMonth,
                monthGraph,
                currentDatatype,
                lineChart,
                ChartClickListener(),
                activity
            )
            setArrowsEnabled(true)
            listBelowGraphAdapter.setList(storedMonthAve, monthList)
            no_data_layout.visibility = View.GONE
            parent_graph_layout.visibility = View.VISIBLE
            dismissLoadingSpinner()
        }
    }

    /**
     * Each call registers a new observer tied to the view lifecycle. Loading shows the spinner;
     * Success stores the graph, draws it, fills the list and commits the offset; Failure shows the
     * no-data layout and a dialog.
     */
    private fun loadGraphData(
        startDateMillis: Long,
        graphDate: Date
    ) {
        // The mode at call time is captured so a response that arrives after the user switched
        // tabs is ignored rather than drawn into the wrong mode.
        val requestedMode = currentDatatype
        viewModel.loadGraphData(
            userEnrollmentProgram,
            RPMState.currentProgramID,
            startDateMillis, currentDatatype.type, "oxygen_saturation"
        ).observe(viewLifecycleOwner, Observer { result ->
            if (requestedMode != currentDatatype) return@Observer
            when (result) {
                is Resource.Loading -> {
                    showLoadingSpinner()
                }
                is Resource.Success -> {
                    dismissLoadingSpinner()
                    no_data_layout.visibility = View.GONE
                    parent_graph_layout.visibility = View.VISIBLE

                    when (currentDatatype) {
                        RPMSpO2GraphUtil.GraphMode.DAY -> {
                            val dayList = result.data.graph.getIndividualDayReading().sortedByDescending {
                                it.time
                            }
                            view_all_textview.setOnClickListener(
                                ReadingClickListener(dayList)
                            )
                            view_all_textview.isEnabled = dayList.isNotEmpty()
                            // The graph is stored before hasDayBeenCreated is set, which lets
                            // loadDayData redraw it later without a fetch.
                            dayGraph = result.data.graph
                            RPMSpO2GraphUtil.showDataSet(
                                graphDate,
                                dayGraph,
                                currentDatatype,
                                lineChart,
                                ChartClickListener(),
                                activity
                            )
                            setArrowsEnabled(true)
                            listBelowGraphAdapter.setList(dayList)
                            rv_below_graph.invalidate()
                            // The requested offset becomes committed only now, so reloads and
                            // saved state use the last day that loaded.
                            offsetDay = currentDay
                            hasDayBeenCreated = true
                        }
                        RPMSpO2GraphUtil.GraphMode.WEEK -> {
                            val weekList = result.data.graph.getAllIndividualReadings().sortedByDescending {
                                it.time
                            }
                            view_all_textview.setOnClickListener(
                                ReadingClickListener(weekList)
                            )
                            view_all_textview.isEnabled = weekList.isNotEmpty()
                            weekGraph = result.data.graph
                            RPMSpO2GraphUtil.showDataSet(
                                graphDate,
                                weekGraph,
                                currentDatatype,
                                lineChart,
                                ChartClickListener(),
                                activity
                            )
                            setArrowsEnabled(true)
                            // The weekly average is wrapped in a one-element list so the cached
                            // path can pass the same value to setList.
                            storedWeekAve = arrayListOf(result.data.graph.weeklyAvg)
                            listBelowGraphAdapter.setList(
                                storedWeekAve,
                                weekList,
                                toolbarTitle
                            )
                            rv_below_graph.invalidate()
                            offsetWeek = currentWeek
                            hasWeekBeenCreated = true
                        }
                        RPMSpO2GraphUtil.GraphMode.MONTH -> {
                            val monthList = result.data.graph.getAllIndividualReadings().sortedByDescending {
                                it.time
                            }
                            view_all_textview.setOnClickListener(
                                ReadingClickListener(monthList)
                            )
                            view_all_textview.isEnabled = monthList.isNotEmpty()
                            monthGraph = result.data.graph
                            RPMSpO2GraphUtil.showDataSet(
                                graphDate,
                                monthGraph,
                                currentDatatype,
                                lineChart,
                                ChartClickListener(),
                                activity
                            )
                            setArrowsEnabled(true)
                            // Same wrapping for the monthly average, reused when loadMonthData
                            // takes the cached path.
                            storedMonthAve = arrayListOf(result.data.graph.monthlyAvg)
                            listBelowGraphAdapter.setList(storedMonthAve, monthList)
                            rv_below_graph.invalidate()
                            offsetMonth = currentMonth
                            hasMonthBeenCreated = true
                        }
                    }
                }
                is Resource.Failure -> {
                    // Arrows are re-enabled so the user can move on, and the cache flag stays
                    // false, so the next visit refetches. INVISIBLE keeps the graph layout's
                    // space.
                    dismissLoadingSpinner()
                    setArrowsEnabled(true)
                    no_data_layout.visibility = View.VISIBLE
                    parent_graph_layout.visibility = View.INVISIBLE
                    // When the failure has no message, a string resource is used instead.
                    displayDialog(result.errorMessage ?: getString(R.string.unkonwn_graph_error))
                }
            }
        })
    }

    // Shows the error message on the main thread
    private fun displayDialog(message: String) {
        // Posted to the main dispatcher; if the fragment has no context when it runs, no dialog is
        // shown.
        GlobalScope.launch(Dispatchers.Main) {
            context?.let {
                AlertDialog.Builder(it)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, dismissClickListener)
                    .show()
            }
        }
    }

    /**
     * Hides the forward arrow when the date is today. For example, week offset 0 gives
     * Date().addWeeks(0), which is today, so the arrow hides; offset -1 shows it.
     */
    private fun updateTodayArrowVisibility(date: Date) {
        if (date.isSameDay(Date()))
            right_icon.visibility = View.INVISIBLE
        else
            right_icon.visibility = View.VISIBLE
    }

    /**
     * Shares the fragment's monitor with the arrow listeners and disables both arrows until the
     * load ends.
     */
    @Synchronized
    fun reloadCurrentGraph() {
        setArrowsEnabled(false)
        when (currentDatatype) {
            RPMSpO2GraphUtil.GraphMode.DAY -> {
                loadDayData(Date().addDays(offsetDay))
                // Resetting currentDay to the committed offset makes arrow steps continue from the
                // period that last loaded.
                currentDay = offsetDay
            }

            RPMSpO2GraphUtil.GraphMode.WEEK -> {
                loadWeekData(Date().addWeeks(offsetWeek))
                currentWeek = offsetWeek
            }

            RPMSpO2GraphUtil.GraphMode.MONTH -> {
                loadMonthData(Date().addMonths(offsetMonth))
                currentMonth = offsetMonth
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Connects tab changes to the graph: selection and reselection both reload, and unselection
     * stores the outgoing tab's scroll position.
     */
    inner class TabChangeListener : TabLayout.OnTabSelectedListener {
        override fun onTabReselected(tab: TabLayout.Tab?) {
            setTabs(tab)
        }

        override fun onTabSelected(tab: TabLayout.Tab?) {
            // tab!! throws on a null tab; currentTabPos is set before loading so onPause and
            // onSaveInstanceState see the new tab.
            currentTabPos = tab!!.position
            setTabs(tab)
            // The scroll position is restored after setTabs has started the load for the new tab.
            restoreTabScrollInstance(tab.position, graph_layout)
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
            KPLog.d(TAG, "onTabUnselected")
            // Skipped once after a restore from saved state, so the restored positions are not
            // overwritten by the first tab change.
            if (!isFromSummary)
                saveTabScrollInstances(tab?.position, graph_layout)
            else
                isFromSummary = false
        }
    }
}
