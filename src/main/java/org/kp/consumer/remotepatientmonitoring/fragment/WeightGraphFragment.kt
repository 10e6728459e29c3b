/*
 * Shows a patient's weight readings as a week or month line chart, with an average and a reading
 * list below it. The two tabs switch modes, and the left and right arrows step through periods.
 * Tab selection sets currentDatatype and calls refreshGraph, which routes to loadWeekData or
 * loadMonthData. Those either redraw from the cached weekGraph or monthGraph or, when the matching
 * created flag is false, call loadGraphData to fetch from the view model. A successful fetch
 * stores the graph, sets the flag and copies the current period counter into its offset, so a
 * later refresh returns to the last loaded period. The arrow handlers, the view-all handler and
 * onPause clear the flags so the next display fetches again.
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
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson

import java.util.Date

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
import org.kp.consumer.remotepatientmonitoring.util.FragmentActivityListener
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.addMonths
import org.kp.consumer.remotepatientmonitoring.util.addWeeks
import org.kp.consumer.remotepatientmonitoring.util.day
import org.kp.consumer.remotepatientmonitoring.util.getBeginningOfDay
import org.kp.consumer.remotepatientmonitoring.util.getBeginningOfMonth
import org.kp.consumer.remotepatientmonitoring.util.isSameDay
import org.kp.consumer.remotepatientmonitoring.util.monthName
import org.kp.consumer.remotepatientmonitoring.util.monthShortName
import org.kp.consumer.remotepatientmonitoring.util.toMillis
import org.kp.consumer.remotepatientmonitoring.util.weekEndDate
import org.kp.consumer.remotepatientmonitoring.util.weekStartDate
import org.kp.consumer.remotepatientmonitoring.util.year
import org.kp.consumer.remotepatientmonitoring.util.graph.RPMWeightGraphUtil
import org.kp.consumer.remotepatientmonitoring.util.graph.TargetZoneLineChart
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import org.kp.consumer.remotepatientmonitoring.viewmodel.UserViewModel

class WeightGraphFragment : BaseFragment() {

    /**
     * Cast from the host in onAttach and onResume; it is null when the host does not implement
     * FragmentActivityListener, and then every listener call is skipped.
     */
    private var listener: FragmentActivityListener? = null
    /**
     * Created in onViewCreated; every load path writes to it, so no load may run before the view
     * exists.
     */
    private lateinit var listBelowGraph: ProgramHistoricalDataAdapter
    /**
     * Read from the view model in onViewCreated and sent with every graph request, so
     * loadGraphData must not run before that assignment.
     */
    private lateinit var userEnrollmentProgram: UserEnrollmentProgram
    /**
     * Cache flags: when false, the next loadMonthData or loadWeekData fetches instead of redrawing
     * monthGraph or weekGraph; each is set true only after a successful fetch in loadGraphData.
     */
    private var hasMonthBeenCreated = false
    private var hasWeekBeenCreated = false
    /**
     * When true, onResume reselects the tab at currentTabPos instead of tabPos; it is set in
     * onPause and before the readings screen opens.
     */
    var isFromBackButton = false
    /**
     * One-shot flag set when saved state is restored in onCreateView; the next onTabUnselected
     * clears it instead of saving scroll state.
     */
    var isFromSummary = false
    /**
     * Last fetched graphs, read only on the cached path, which runs only after the matching flag
     * was set following their assignment.
     */
    lateinit var monthGraph: Graph
    lateinit var weekGraph: Graph
    /**
     * Both arrows change together. They are disabled when a load starts and re-enabled on success,
     * failure or a cached redraw, and the arrow handlers check isEnabled, so taps during a load do
     * nothing.
     */
    fun setNavArrowsEnabled(enabled: Boolean) {
        (requireView().findViewById<View>(R.id.right_icon) as ImageView).isEnabled = enabled
        (requireView().findViewById<View>(R.id.left_icon) as ImageView).isEnabled = enabled
    }
    /**
     * Period label shown above the chart; it is also passed to the reading list and captured by
     * ReadingClickListener for the readings screen.
     */
    var toolbarTitle = ""

    /**
     * Decides which loader runs, which cache is filled and which type is sent with the request.
     */
    var currentDatatype = RPMWeightGraphUtil.GraphMode.WEEK
    /**
     * Tab reselected in onResume when isFromBackButton is false.
     */
    override var tabPos: Int = RPMWeightGraphUtil.GraphMode.WEEK.index

    var list = arrayListOf<String>()
    private val tag = "WeightGraphFragment"

    /**
     * Built on first use, which is the getUser call in onViewCreated.
     */
    private val userViewModel: UserViewModel by lazy {
        Injection.createUserViewModel(this)
    }

    val dismissListener = DialogInterface.OnClickListener { dialogInterface: DialogInterface, _: Int ->
        dialogInterface.dismiss()
    }

    /**
     * Hides the right arrow when the shown date falls on today, so the user can't step past the
     * current period. With currentWeek 0 the date is Date() itself, so the arrow hides; after one
     * left step the date is a week back and it shows again.
     */
    fun updateArrowVisibility(date: Date) {
        if (date.isSameDay(Date())) {
            (requireView().findViewById<View>(R.id.right_icon) as ImageView).visibility = View.INVISIBLE
        } else {
            (requireView().findViewById<View>(R.id.right_icon) as ImageView).visibility = View.VISIBLE
        }
    }

    /**
     * Builds the week title from the week's start and end dates, then either fetches from the
     * start of the beginning day of startingMonday, in milliseconds, or redraws the cached
     * weekGraph.
     */
    fun loadWeekData(date: Date) {
        val startingMonday = Date(date.time).weekStartDate(1)
        val endingSunday = Date(date.time).weekEndDate(7)
        val fmt = "${startingMonday.monthShortName()} ${startingMonday.day()} " +
                "${startingMonday.year()} - ${endingSunday.monthShortName()} " +
                "${endingSunday.day()} ${endingSunday.year()}"
        toolbarTitle = fmt
        requireView().findViewById<TextView>(R.id.selected_date).text = fmt

        updateArrowVisibility(date)
        // Clearing the chart before fetching keeps the previous period's points off screen while
        // the request runs.
        if (!hasWeekBeenCreated) {
            requireView().findViewById<TargetZoneLineChart>(R.id.lineChart).invalidate()
            requireView().findViewById<TargetZoneLineChart>(R.id.lineChart).clear()
            loadGraphData(startingMonday.getBeginningOfDay().toMillis(), date)
        }
        else {
            // Newest reading first; the same list feeds the view-all handler and the list below
            // the chart.
            val readings = weekGraph.getAllIndividualReadings()
                .sortedByDescending { reading ->
                    reading.time
                }
            requireView().findViewById<TextView>(R.id.view_all_textview)
                .setOnClickListener(ReadingClickListener(readings))

            // With no readings the view-all text is disabled, and its handler also ignores clicks
            // on an empty list.
            requireView().findViewById<TextView>(R.id.view_all_textview)
                .isEnabled = readings.isNotEmpty()

            RPMWeightGraphUtil.showDataSet(
                date, weekGraph, currentDatatype,
                requireView().findViewById(R.id.lineChart), ChartClickListener()
                , activity)

            setNavArrowsEnabled(true)
            // storedWeekAve was set by the same fetch that filled weekGraph, so the average
            // matches the redrawn readings.
            listBelowGraph.setList(storedWeekAve, readings, toolbarTitle)
            requireView().findViewById<View>(R.id.no_data_weight_layout).visibility = View.GONE
            requireView().findViewById<View>(R.id.weight_graph).visibility = View.VISIBLE
            // No request runs on the cached path, so the spinner is cleared directly.
            dismissLoadingSpinner()
        }
    }

    /**
     * Requests the graph for the period starting at startingMonday, which is the month start in
     * month mode. The result is observed on the view's lifecycle, so the observer stops when the
     * view is destroyed. date is handed to showDataSet for drawing.
     */
    fun loadGraphData(startingMonday: Long, date: Date) {
        // Captures the mode at request time so that a result arriving after a tab switch can be
        // recognised.
        val requestType = currentDatatype
        userViewModel.loadGraphData(
            userEnrollmentProgram,
            RPMState.currentProgramID,
            startingMonday,
            currentDatatype.type,
            "weight"
        ).observe(viewLifecycleOwner, Observer {
            when (it) {
                is Resource.Loading -> {
                    // The arrows stay disabled through loading; only success or failure re-enables
                    // them.
                    showLoadingSpinner()
                }

                is Resource.Success -> {
                    if (requestType != currentDatatype) return@Observer
                    dismissLoadingSpinner()
                    requireView().findViewById<View>(R.id.no_data_weight_layout).visibility = View.GONE
                    requireView().findViewById<View>(R.id.weight_graph).visibility = View.VISIBLE

                    // A result for a mode other than the one now shown is dropped above, so the
                    // branch matches the mode the request was made for.
                    when (currentDatatype) {
                        RPMWeightGraphUtil.GraphMode.WEEK -> {
                            val readings = it.data.graph.getAllIndividualReadings()
                                .sortedByDescending { reading ->
                                    reading.time
                                }
                            requireView().findViewById<TextView>(R.id.view_all_textview)
                                .setOnClickListener(ReadingClickListener(readings))

                            requireView().findViewById<TextView>(R.id.view_all_textview)
                                .isEnabled = readings.isNotEmpty()

                            // Cached so that later redraws of this week can skip the request.
                            weekGraph = it.data.graph

                            RPMWeightGraphUtil.showDataSet(
                                date, it.data.graph, currentDatatype,
                                requireView().findViewById(R.id.lineChart),
                                ChartClickListener(), activity
                            )

                            setNavArrowsEnabled(true)
                            // Wrapped as a one-element list for the adapter and kept so the cached
                            // path can pass the same average again.
                            storedWeekAve = arrayListOf<Any>(it.data.graph.weeklyAvg)
                            listBelowGraph.setList(storedWeekAve, readings, toolbarTitle)
                            requireView().findViewById<RecyclerView>(R.id.rv_below_graph)
                                .invalidate()
                            // Marks this week as the one refreshGraph returns to; after two left
                            // steps, both currentWeek and offsetWeek are -2.
                            offsetWeek = currentWeek
                            // Set last, after weekGraph and storedWeekAve are assigned, so the
                            // cached path never reads them before they exist.
                            hasWeekBeenCreated = true
                        }
                        RPMWeightGraphUtil.GraphMode.MONTH -> {
                            val readings = it.data.graph.getAllIndividualReadings()
                                .sortedByDescending { reading ->
                                    reading.time
                                }
                            requireView().findViewById<TextView>(R.id.view_all_textview)
                                .setOnClickListener(ReadingClickListener(readings))
                            requireView().findViewById<TextView>(R.id.view_all_textview)
                                .isEnabled = readings.isNotEmpty()
                            monthGraph = it.data.graph

                            RPMWeightGraphUtil.showDataSet(
                                date, it.data.graph, currentDatatype,
                                requireView().findViewById(R.id.lineChart),
                                ChartClickListener(), activity
                            )

                            setNavArrowsEnabled(true)
                            storedMonthAve = arrayListOf<Any>(it.data.graph.monthlyAvg)
                            // Unlike week mode, the month list gets no title.
                            listBelowGraph.setList(storedMonthAve, readings)
                            requireView().findViewById<RecyclerView>(R.id.rv_below_graph).invalidate()
                            // Same role as offsetWeek above, for months.
                            offsetMonth = currentMonth
                            hasMonthBeenCreated = true
                        }
                    }
                    // Reapplies the scroll position held in scrollXPos and scrollYPos once the new
                    // content is in place.
                    requireView().findViewById<View>(R.id.weight_graph_layout).scrollTo(scrollXPos, scrollYPos)
                }

                is Resource.Failure -> {
                    // Re-enabling the arrows lets the user step to another period or tap try
                    // again. The chart is hidden behind the no-data layout.
                    dismissLoadingSpinner()
                    setNavArrowsEnabled(true)
                    requireView().findViewById<View>(R.id.no_data_weight_layout).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.weight_graph).visibility = View.INVISIBLE

                    // Uses a generic string when the failure carries no message.
                    val message = it.errorMessage ?: getString(R.string.unkonwn_graph_error)
                    // The dialog is built on the main dispatcher; requireContext throws if the
                    // fragment is no longer attached when this runs.
                    GlobalScope.launch(Dispatchers.Main) {
                        AlertDialog.Builder(requireContext())
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, dismissListener)
                            .show()
                    }
                }
            }
        })
    }

    /**
     * Month counterpart of loadWeekData: the title is the full month name and year, and a fetch
     * starts at the beginning of the month of date.
     */
    fun loadMonthData(date: Date) {
        val fmt = "${date.monthName()} ${date.year()}"
        requireView().findViewById<TextView>(R.id.selected_date).text = fmt
        toolbarTitle = fmt
        updateArrowVisibility(date)

        if (!hasMonthBeenCreated) {
            requireView().findViewById<TargetZoneLineChart>(R.id.lineChart).invalidate()
            requireView().findViewById<TargetZoneLineChart>(R.id.lineChart).clear()
            loadGraphData(date.getBeginningOfMonth().toMillis(), date)
        }
        else {
            val readings = monthGraph.getAllIndividualReadings()
                .sortedByDescending { reading ->
                    reading.time
                }
            requireView().findViewById<TextView>(R.id.view_all_textview)
                .setOnClickListener(ReadingClickListener(readings))
            requireView().findViewById<TextView>(R.id.view_all_textview)
                .isEnabled = readings.isNotEmpty()

            RPMWeightGraphUtil.showDataSet(
                date, monthGraph, currentDatatype,
                requireView().findViewById(R.id.lineChart), ChartClickListener()
                , activity)
            setNavArrowsEnabled(true)
            // storedMonthAve comes from the fetch that filled monthGraph.
            listBelowGraph.setList(storedMonthAve, readings)
            requireView().findViewById<View>(R.id.no_data_weight_layout).visibility = View.GONE
            requireView().findViewById<View>(R.id.weight_graph).visibility = View.VISIBLE

            dismissLoadingSpinner()
        }

    }

    /**
     * The host is told to hide the switch buttons and show the bar and toolbar before
     * super.onAttach; checkPrevFragment runs after it.
     */
    override fun onAttach(context: Context) {
        listener = context as? FragmentActivityListener
        listener?.hideSwitchFragmentButtons()
        listener?.displayBottomBar()
        listener?.showToolbar()
        super.onAttach(context)
        checkPrevFragment(context)
    }
    /**
     * One-element lists holding the last fetched monthly and weekly averages, reused by the cached
     * paths.
     */
    var storedMonthAve: List<Any> = ArrayList()
    var storedWeekAve: List<Any> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Saved state is restored only when isDataRefreshed is false. Setting isFromSummary then
        // makes the first onTabUnselected skip its scroll save.
        if (savedInstanceState != null && !isDataRefreshed) {
            getSavedStateGraph(savedInstanceState)
            isFromSummary = true
        }
        return inflater.inflate(R.layout.fragment_weight_graph, container, false)
    }

    /**
     * Reloads the current mode at its last successfully loaded offset, under the same lock as the
     * arrow handlers. If the user stepped to week -3 but that fetch failed, offsetWeek is still
     * -2, so this reloads -2 and resets currentWeek to -2.
     */
    @Synchronized
    fun refreshGraph() {
        setNavArrowsEnabled(false)
        when (currentDatatype) {
            RPMWeightGraphUtil.GraphMode.WEEK -> {
                loadWeekData(Date().addWeeks(offsetWeek))
                currentWeek = offsetWeek
            }
            RPMWeightGraphUtil.GraphMode.MONTH -> {
                loadMonthData(Date().addMonths(offsetMonth))
                currentMonth = offsetMonth
            }
        }
    }

    /**
     * A function that is run when the fragment is paused.
     */
    override fun onPause() {
        super.onPause()
        KPLog.d("tag", "onpause")
        // Clears the cache flag for the tab on screen so the reselection in onResume fetches
        // again; positions other than 0 and 1 change nothing.
        when(currentTabPos) {
            0 -> hasWeekBeenCreated = false
            1 -> hasMonthBeenCreated = false
            else -> {
                // Do nothing
            }
        }
        isFromBackButton = true
    }

    override fun onResume() {
        super.onResume()
        listener = context as? FragmentActivityListener
        listener?.displayBottomBar()
        listener?.displaySwitchFragmentButtons()
        listener?.showToolbar()
        listener?.unlockDrawbaleMenu()

        // Selecting a tab fires onTabSelected or, if it is already selected, onTabReselected, and
        // both reach setTabs and refreshGraph, so each resume reloads the graph. A missing tab
        // index selects nothing.
        if (isFromBackButton) {
            requireView().findViewById<TabLayout>(R.id.tabsLayout).getTabAt(currentTabPos)?.select()
        }
        else {
            requireView().findViewById<TabLayout>(R.id.tabsLayout).getTabAt(tabPos)?.select()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The tab, the offsets and the per-tab scroll values saved here are read back through
        // getSavedStateGraph in onCreateView.
        setSavedStateGraph(
            outState, currentTabPos, offsetMonth,
            offsetDay, offsetWeek, tab0Scroll,
            tab1Scroll, tab2Scroll
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Assigned before any handler below can start a load.
        userEnrollmentProgram = userViewModel.getUser()

        // Steps one period back. The lock and the isEnabled check make a tap during a load do
        // nothing. Clearing the created flag forces a fetch: for example, currentWeek 0 becomes -1
        // and loads Date().addWeeks(-1).
        view.findViewById<ImageView>(R.id.left_icon).setOnClickListener {
            synchronized(this) {
                if (view.findViewById<ImageView>(R.id.left_icon).isEnabled) {
                    setNavArrowsEnabled(false)
                    when (currentDatatype) {
                        RPMWeightGraphUtil.GraphMode.WEEK -> {
                            hasWeekBeenCreated = false
                            currentWeek--
                            loadWeekData(Date().addWeeks(currentWeek))
                        }
                        RPMWeightGraphUtil.GraphMode.MONTH -> {
                            hasMonthBeenCreated = false
                            currentMonth--
                            loadMonthData(Date().addMonths(currentMonth))
                        }
                    }
                }
            }
        }

        // Mirror of the left arrow, stepping one period forward; updateArrowVisibility hides this
        // arrow on the current period.
        view.findViewById<ImageView>(R.id.right_icon).setOnClickListener {
            synchronized(this) {
                if (view.findViewById<ImageView>(R.id.right_icon).isEnabled) {
                    setNavArrowsEnabled(false)
                    when (currentDatatype) {
                        RPMWeightGraphUtil.GraphMode.WEEK -> {
                            hasWeekBeenCreated = false
                            currentWeek++
                            loadWeekData(Date().addWeeks(currentWeek))
                        }
                        RPMWeightGraphUtil.GraphMode.MONTH -> {
                            hasMonthBeenCreated = false
                            currentMonth++
                            loadMonthData(Date().addMonths(currentMonth))
                        }
                    }
                }
            }
        }

        // Reloads the last successfully loaded period of the current mode.
        view.findViewById<TextView>(R.id.try_again_text).setOnClickListener {
            refreshGraph()
        }

        view.findViewById<RecyclerView>(R.id.rv_below_graph).apply {
            this.layoutManager = LinearLayoutManager(this.context)
            // The adapter must exist before the tab listener below can trigger a load.
            listBelowGraph = ProgramHistoricalDataAdapter(this.context)
            this.adapter = listBelowGraph
        }

        // Replaces each tab's label with a black, centred TextView that copies the tab text and
        // auto-sizes from 8 to 10 sp in 1 sp steps; the selection listener is attached after the
        // loop.
        view.findViewById<TabLayout>(R.id.tabsLayout).apply {
            for (i in 0 until this.tabCount) {
                val tab = this.getTabAt(i)
                val tabTextView = TextView(RPMApplication.appContext)

                // setting tab text color
                tabTextView.setTextColor(Color.BLACK)
                tabTextView.text = tab?.text
                tabTextView.gravity = Gravity.CENTER

                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    tabTextView,
                    8,
                    10,
                    1,
                    TypedValue.COMPLEX_UNIT_SP
                )

                tab?.customView = tabTextView
            }
            this.addOnTabSelectedListener(TabChangeListener())
        }
    }

    /**
     * Maps the tab position to a mode: 0 is week, 1 is month, and any other position or a null tab
     * falls back to week. It records an analytics event with the program name and the mode, then
     * reloads.
     */
    fun setTabs(tab: TabLayout.Tab?) {
        when (tab?.position) {
            0 -> currentDatatype = RPMWeightGraphUtil.GraphMode.WEEK
            1 -> currentDatatype = RPMWeightGraphUtil.GraphMode.MONTH
            else -> currentDatatype = RPMWeightGraphUtil.GraphMode.WEEK
        }
        KPAnalytics.recordEvent(getString(
            R.string.analytics_graph_open,
            RPMState.currentProgramName,
            currentDatatype.toString()))
        refreshGraph()
    }

    /**
     * Connects tab changes to setTabs and to the per-tab scroll save and restore.
     */
    inner class TabChangeListener : TabLayout.OnTabSelectedListener {
        override fun onTabReselected(tab: TabLayout.Tab?) {
            setTabs(tab)
        }
        override fun onTabSelected(tab: TabLayout.Tab?) {
            // Throws on a null tab. currentTabPos is set before setTabs so onPause and the
            // view-all handler clear the right cache flag.
            currentTabPos = tab!!.position
            setTabs(tab)
            // restore scroll after selecting the clicked tab
            val viewId : View = requireView().findViewById(R.id.weight_graph_layout)!!
            // The tab's stored scroll position is restored after setTabs has started the load.
            restoreTabScrollInstance(tab.position, viewId)
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
            //store scroll Instances when we unselect previous tab
            KPLog.d(tag, "onTabUnselected")
            // Skips the save once after a state restore, then clears the flag so later switches
            // save normally.
            if (!isFromSummary) {
                val viewId : View = requireView().findViewById(R.id.weight_graph_layout)!!
                saveTabScrollInstances(tab?.position, viewId)
            } else {
                isFromSummary = false
            }
        }
    }

    /**
     * A new listener is built each time readings are shown, capturing those readings and the
     * toolbarTitle of that moment. The analytics event is recorded in init, when the listener is
     * built, not on click. The target fragment and its arguments, with the readings as Gson JSON,
     * are prepared up front.
     */
    inner class ReadingClickListener(readings: List<IndividualReading>) : View.OnClickListener {
        val fragment = GraphReadingFragment()
        val readings : List<IndividualReading> = readings

        init {
            KPAnalytics.recordEvent(
                getString(
                    R.string.analytics_graph_view_all,
                    RPMState.currentProgramName,
                    currentDatatype.toString())
            )
            val bundle = Bundle().apply {
                this.putString("graph_reading_fragment", Gson().toJson(readings))
                this.putString("week_title_text", toolbarTitle)
                this.putBoolean("show_time_first", false)
                this.putString("KEY_MEASUREMENT_TYPE", ProgramMeasurementType.WEIGHT.typeName)
            }
            fragment.arguments = bundle
        }
        override fun onClick(view: View?) {
            // An empty list does nothing. Otherwise the cache flag for the current tab is cleared
            // and isFromBackButton is set, so returning from the back stack reselects that tab and
            // fetches again. Nothing opens when the context is not a FragmentActivity.
            if (readings.isNotEmpty()) {
                when(currentTabPos) {
                    0 -> hasWeekBeenCreated = false
                    1 -> hasMonthBeenCreated = false
                    else -> {
                        // Do nothing
                    }
                }
                isFromBackButton = true
                (this@WeightGraphFragment.context as? FragmentActivity)?.supportFragmentManager?.let {fragManager ->
                    fragManager.beginTransaction()
                        .replace(R.id.container, fragment)
                        .addToBackStack(null)
                        .commit()
                }
            }
        }
    }

    /**
     * Chart taps are only logged; selecting or clearing a point changes no state.
     */
    inner class ChartClickListener : OnChartValueSelectedListener {
        override fun onValueSelected(e: Entry?, h: Highlight?) {
            KPLog.d(tag, "onValueSelected")

        }

        override fun onNothingSelected() {
            KPLog.d(tag, "onNothingSelected")
        }
    }
}
