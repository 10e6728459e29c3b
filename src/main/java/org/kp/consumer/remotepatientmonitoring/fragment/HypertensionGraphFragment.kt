/*
 * Shows a patient's blood pressure readings as a day, week or month chart, with a list of readings
 * and averages below it, fetched one period at a time through UserViewModel. Selecting a tab sets
 * currentDatatype and calls loadCurrentGraph, while the arrows step currentDay, currentWeek or
 * currentMonth and call loadDayData, loadWeekData or loadMonthData. Each of those either redraws
 * the cached Graph for its mode or calls loadGraphData to fetch one. A successful fetch stores the
 * graph, marks it created and copies the step counter into offsetDay, offsetWeek or offsetMonth,
 * which loadCurrentGraph and the retry link return to. Both arrows stay disabled from the start of
 * a load until it succeeds, fails or is served from the cache.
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

import kotlinx.android.synthetic.main.fragment_hypertension_graph.*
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
import org.kp.consumer.remotepatientmonitoring.util.graph.RPMHypertensionGraphUtil
import org.kp.consumer.remotepatientmonitoring.util.graph.RPMHypertensionGraphUtil.GraphMode
import org.kp.consumer.remotepatientmonitoring.util.graph.RPMHypertensionGraphUtil.GraphMode.DAY
import org.kp.consumer.remotepatientmonitoring.util.graph.RPMHypertensionGraphUtil.GraphMode.MONTH
import org.kp.consumer.remotepatientmonitoring.util.graph.RPMHypertensionGraphUtil.GraphMode.WEEK
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import org.kp.consumer.remotepatientmonitoring.viewmodel.UserViewModel

import java.util.ArrayList
import java.util.Date

/**
 * The first load happens in onResume, when a tab is selected. onViewCreated must run before that,
 * because it builds the list adapter and registers the tab listener that the load depends on.
 */
class HypertensionGraphFragment : BaseFragment() {

    /**
     * Last fetched graph for each mode, read only by the cached branches of the load functions.
     * Those branches run when the matching created flag is true, and loadGraphData sets that flag
     * only after it assigns the graph.
     */
    lateinit var dayGraph: Graph
    lateinit var weekGraph: Graph
    lateinit var monthGraph: Graph
    /**
     * Set in onAttach and again in onResume. It stays null when the host does not implement
     * FragmentActivityListener, and every call on it is then skipped.
     */
    private var activityListener: FragmentActivityListener? = null
    private lateinit var listBelowGraphHyperTension: ProgramHistoricalDataAdapter
    var list: ArrayList<String> = ArrayList()
    /**
     * Title of the period last requested, the same text shown in selected_date. It is passed to
     * the week list and captured by each ReadingClickListener when that listener is built.
     */
    var toolbarTitle = ""
    /**
     * WEEK is the default mode. tabPos takes its index once, at construction, so onResume opens
     * the week tab unless isFromBackButton is set.
     */
    var currentDatatype = GraphMode.WEEK
    override var tabPos: Int = currentDatatype.index
    private var TAG = "HypertensionGraphFragment"
    /**
     * Created on first use, which is the getUser call in onViewCreated.
     */
    private val userViewModel: UserViewModel by lazy {
        Injection.createUserViewModel(this)
    }
    /**
     * True means the cached graph for that mode may be redrawn without a request. Arrow steps,
     * onPause and the view-all click set the flags to false, so the next load for that mode
     * fetches again.
     */
    private var hasMonthBeenCreated = false
    private var hasWeekBeenCreated = false
    private var hasDayBeenCreated = false
    private lateinit var userEnrollmentProgram: UserEnrollmentProgram
    /**
     * Single-element lists holding the last fetched monthly or weekly average, reused when a
     * cached graph is redrawn.
     */
    var storedMonthAve: List<Any> = ArrayList()
    var storedWeekAve: List<Any> = ArrayList()
    /**
     * Set in onPause and when the reading list is opened. It makes onResume reselect currentTabPos
     * instead of tabPos.
     */
    var isFromBackButton = false
    /**
     * Set when saved state is restored. The next onTabUnselected then skips saving that tab's
     * scroll position once and clears this flag.
     */
    var isFromSummary = false

    val dismissListener: DialogInterface.OnClickListener =
        DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }

    /**
     * Shows the alert on the main dispatcher. If the fragment has no context by then, the
     * coroutine returns and no dialog appears.
     */
    private fun displayDialog(message: String) {
        GlobalScope.launch(Dispatchers.Main) {
            val dialogContext = context ?: return@launch
            AlertDialog.Builder(dialogContext)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dismissListener)
                .show()
        }
    }

    /**
     * The chart is made INVISIBLE rather than GONE, so it keeps its space in the layout while the
     * no-data view is shown.
     */
    private fun setEmptyView(hasError: Boolean) {
        no_data_hypertension_layout.visibility = if (hasError) View.VISIBLE else View.GONE
        hypertension_graph.visibility = if (hasError) View.INVISIBLE else View.VISIBLE
    }

    /**
     * The enabled check drops a second tap until the running load re-enables the arrows. The step
     * counter is incremented before the date is built, and the created flag is cleared, so the new
     * period is always fetched. Example: in WEEK with currentWeek 0, a tap sets it to 1 and
     * requests addWeeks(Date(), 1).
     */
    @Synchronized
    private fun loadNextDataForGraphType() {
        if (right_icon.isEnabled) {
            setNavigationIconsEnabled(false)
            when (currentDatatype) {
                DAY -> {
                    hasDayBeenCreated = false
                    loadDayData(
                        addDays
                            (Date(), ++currentDay)
                    )
                }
                WEEK -> {
                    hasWeekBeenCreated = false
                    loadWeekData(
                        addWeeks
                            (Date(), ++currentWeek)
                    )
                }
                MONTH -> {
                    hasMonthBeenCreated = false
                    loadMonthData(
                        addMonths
                            (Date(), ++currentMonth)
                    )
                }
            }
        }
    }

    /**
     * Mirror of loadNextDataForGraphType: it decrements the counter instead. Example: in DAY with
     * currentDay 0, a tap sets it to -1 and requests addDays(Date(), -1).
     */
    @Synchronized
    private fun loadPrevDataForGraphType() {
        if (left_icon.isEnabled) {
            setNavigationIconsEnabled(false)
            when (currentDatatype) {
                DAY -> {
                    hasDayBeenCreated = false
                    loadDayData(
                        addDays
                            (Date(), --currentDay)
                    )
                }
                WEEK -> {
                    hasWeekBeenCreated = false
                    loadWeekData(
                        addWeeks
                            (Date(), --currentWeek)
                    )
                }
                MONTH -> {
                    hasMonthBeenCreated = false
                    loadMonthData(
                        addMonths
                            (Date(), --currentMonth)
                    )
                }
            }
        }
    }

    /**
     * Both arrows are always switched together. They are re-enabled when a load succeeds or fails,
     * or a cached graph is redrawn.
     */
    private fun setNavigationIconsEnabled(isEnabled: Boolean) {
        right_icon.isEnabled = isEnabled
        left_icon.isEnabled = isEnabled
    }

    /**
     * Sets the title, then either fetches the day from its start or, when hasDayBeenCreated is
     * true, redraws dayGraph. The cached branch also rebinds the list and the view-all link, and
     * re-enables the arrows the caller disabled.
     */
    private fun loadDayData(date: Date) {
        selected_date.text = date.formatToDayDateDefaults()
        toolbarTitle = date.formatToDayDateDefaults()
        updateRightIconVisibility(date)
        if (!hasDayBeenCreated) {
            lineChart.invalidate()
            // Clearing the chart before the request keeps the previous period's points off screen
            // while it runs.
            lineChart.clear()
            loadGraphData(date.getBeginningOfDay().toMillis(), date)
        } else {
            // Day mode lists only the readings from getIndividualDayReading, newest first. Week
            // and month use getAllIndividualReadings.
            val individualReadingList =
                dayGraph.getIndividualDayReading().sortedByDescending { data -> data.time }
            view_all_textview.setOnClickListener(
                ReadingClickListener
                    (individualReadingList)
            )
            // With no readings the link is disabled, and ReadingClickListener also ignores clicks
            // on an empty list.
            view_all_textview.isEnabled = individualReadingList.isNotEmpty()
            RPMHypertensionGraphUtil.showDataSet(
                date,
                dayGraph,
                currentDatatype, lineChart, ChartClickListener(), activity
            )
            listBelowGraphHyperTension.setList(individualReadingList)
            setNavigationIconsEnabled(true)
            setEmptyView(false)
            dismissLoadingSpinner()
        }
    }

    /**
     * Fetches the blood pressure graph that begins at startDate. The period length comes from
     * currentDatatype at call time, and a response is ignored if currentDatatype has changed
     * since then. The observer is tied to viewLifecycleOwner, so it stops once the view is
     * destroyed.
     */
    private fun loadGraphData(startDate: Long, date: Date) {
        // Example: a WEEK fetch is started and the user switches to DAY before it returns. The
        // week response then finds requestMode WEEK against currentDatatype DAY and does nothing.
        // The DAY load re-enables the arrows.
        val requestMode = currentDatatype
        userViewModel.loadGraphData(
            userEnrollmentProgram,
            RPMState.currentProgramID,
            startDate,
            currentDatatype.type,
            "blood_pressure"
        ).observe(viewLifecycleOwner, Observer { response ->
            if (requestMode != currentDatatype) return@Observer
            when (response) {
                is Resource.Loading -> {
                    // Only the spinner changes here. The arrows stay disabled until Success or
                    // Failure arrives.
                    showLoadingSpinner()
                }
                is Resource.Success -> {
                    dismissLoadingSpinner()
                    setEmptyView(false)
                    // The branch decides which cached graph, average and offset this response
                    // fills. Responses from before a tab switch were dropped above, so the data is
                    // never filed under the new mode.
                    when (currentDatatype) {
                        DAY -> {
                            val individualReadingList = response.data.graph.getIndividualDayReading()
                                .sortedByDescending { data -> data.time }
                            view_all_textview.setOnClickListener(
                                ReadingClickListener(
                                    individualReadingList
                                )
                            )
                            view_all_textview.isEnabled = individualReadingList.isNotEmpty()
                            // Stored before hasDayBeenCreated is set, so the cached branch of
                            // loadDayData has a graph to read.
                            dayGraph = response.data.graph
                            RPMHypertensionGraphUtil.showDataSet(
                                date,
                                response.data.graph,
                                currentDatatype, lineChart, ChartClickListener(), activity
                            )
                            setNavigationIconsEnabled(true)
                            listBelowGraphHyperTension.setList(individualReadingList)
                            rv_below_graph.invalidate()
                            // Records the step that succeeded, which loadCurrentGraph returns to
                            // after a tab switch or retry. Example: after two backward steps
                            // currentDay is -2, so offsetDay becomes -2, and returning to the day
                            // tab requests addDays(Date(), -2).
                            offsetDay = currentDay
                            hasDayBeenCreated = true
                        }
                        WEEK -> {
                            val individualReadingList = response.data.graph.getAllIndividualReadings()
                                .sortedByDescending { data -> data.time }
                            view_all_textview.setOnClickListener(
                                ReadingClickListener(
                                    individualReadingList
                                )
                            )
                            view_all_textview.isEnabled = individualReadingList.isNotEmpty()
                            weekGraph = response.data.graph
                            RPMHypertensionGraphUtil.showDataSet(
                                date,
                                response.data.graph,
                                currentDatatype, lineChart, ChartClickListener(), activity
                            )
                            setNavigationIconsEnabled(true)
                            // The weekly average is wrapped in a one-item list and kept, so
                            // loadWeekData can show it again without a request.
                            val weeklyAvgList = arrayListOf<Any>(response.data.graph.weeklyAvg)
                            storedWeekAve = weeklyAvgList
                            // Only the week list receives toolbarTitle, the date-range title set
                            // by loadWeekData.
                            listBelowGraphHyperTension.setList(weeklyAvgList, individualReadingList, toolbarTitle)
                            rv_below_graph.invalidate()
                            offsetWeek = currentWeek
                            hasWeekBeenCreated = true
                        }
                        MONTH -> {
                            val individualReadingList = response.data.graph.getAllIndividualReadings()
                                .sortedByDescending { data -> data.time }
                            view_all_textview.setOnClickListener(
                                ReadingClickListener(
                                    individualReadingList
                                )
                            )
                            view_all_textview.isEnabled = individualReadingList.isNotEmpty()
                            monthGraph = response.data.graph
                            RPMHypertensionGraphUtil.showDataSet(
                                date,
                                response.data.graph,
                                currentDatatype, lineChart, ChartClickListener(), activity
                            )
                            setNavigationIconsEnabled(true)
                            // Kept for the cached branch of loadMonthData, like the weekly average
                            // above.
                            val monthAveList = arrayListOf<Any>(response.data.graph.monthlyAvg)
                            storedMonthAve = monthAveList
                            listBelowGraphHyperTension.setList(monthAveList, individualReadingList)
                            rv_below_graph.invalidate()
                            offsetMonth = currentMonth
                            hasMonthBeenCreated = true
                        }
                    }
                }
                is Resource.Failure -> {
                    // The offsets are not updated here, so the retry link reloads the last period
                    // that succeeded and resets the step counter to it. Example: from offsetMonth
                    // 0, a backward step makes currentMonth -1. If that fetch fails, retry
                    // requests addMonths(Date(), 0) and sets currentMonth back to 0.
                    dismissLoadingSpinner()
                    setNavigationIconsEnabled(true)
                    setEmptyView(true)
                    // Uses the fallback string resource when the response carries no message.
                    val errorMessage =
                        response.errorMessage ?: getString(R.string.unkonwn_graph_error)
                    displayDialog(errorMessage)
                }
            }
        })
    }

    /**
     * The title is the full month name and year. A fetch starts at the beginning of the month; the
     * cached branch redraws monthGraph with storedMonthAve.
     */
    private fun loadMonthData(date: Date) {
        val title = "${date.monthName()} ${date.year()}"
        selected_date.text = title
        toolbarTitle = title
        updateRightIconVisibility(date)
        if (!hasMonthBeenCreated) {
            lineChart.invalidate()
            lineChart.clear()
            loadGraphData(date.getBeginningOfMonth().toMillis(), date)
        } else {
            val individualReadingList =
                monthGraph.getAllIndividualReadings().sortedByDescending { data -> data.time }
            view_all_textview.setOnClickListener(
                ReadingClickListener
                    (individualReadingList)
            )
            view_all_textview.isEnabled = individualReadingList.isNotEmpty()
            RPMHypertensionGraphUtil.showDataSet(
                date,
                monthGraph,
                currentDatatype, lineChart, ChartClickListener(), activity
            )
            setNavigationIconsEnabled(true)
            listBelowGraphHyperTension.setList(storedMonthAve, individualReadingList)
            setEmptyView(false)
            dismissLoadingSpinner()
        }
    }

    /**
     * Loads the mode's last successful period (its offset), not the current step. It then sets the
     * step counter to that offset, so the next arrow tap steps from the period on screen.
     */
    @Synchronized
    private fun loadCurrentGraph() {
        setNavigationIconsEnabled(false)
        when (currentDatatype) {
            DAY -> {
                loadDayData(addDays(Date(), offsetDay))
                currentDay = offsetDay
            }
            WEEK -> {
                loadWeekData(addWeeks(Date(), offsetWeek))
                currentWeek = offsetWeek
            }
            MONTH -> {
                loadMonthData(addMonths(Date(), offsetMonth))
                currentMonth = offsetMonth
            }
        }
    }

    /**
     * The week bounds are computed on separate copies of date. The fetch starts at the beginning
     * of the week-start day, while showDataSet and updateRightIconVisibility get date itself.
     */
    private fun loadWeekData(date: Date) {
        val weekStartDate = Date(date.time).weekStartDate(1)
        val weekEndDate = Date(date.time).weekEndDate(7)

        // The title gives the short month, day and year of each bound, joined by a dash.
        val title = "${weekStartDate.monthShortName()} ${weekStartDate.day()} ${weekStartDate.year()} - " +
                "${weekEndDate.monthShortName()} ${weekEndDate.day()} ${weekEndDate.year()}"

        toolbarTitle = title
        selected_date.text = title

        updateRightIconVisibility(date)
        if (!hasWeekBeenCreated) {
            lineChart.invalidate()
            lineChart.clear()
            loadGraphData(weekStartDate.getBeginningOfDay().toMillis(), date)
        } else {
            val individualReadingList =
                weekGraph.getAllIndividualReadings().sortedByDescending { data -> data.time }
            view_all_textview.setOnClickListener(
                ReadingClickListener
                    (individualReadingList)
            )
            view_all_textview.isEnabled = individualReadingList.isNotEmpty()
            RPMHypertensionGraphUtil.showDataSet(
                date,
                weekGraph,
                currentDatatype, lineChart, ChartClickListener(), activity
            )
            setNavigationIconsEnabled(true)
            listBelowGraphHyperTension.setList(storedWeekAve, individualReadingList, toolbarTitle)
            setEmptyView(false)
            dismissLoadingSpinner()
        }
    }

    /**
     * Hides the forward arrow, keeping its space, when the date passed in falls on today's
     * calendar day. An invisible view takes no taps, so the user cannot step forward from that
     * period.
     */
    private fun updateRightIconVisibility(selectedDate: Date) {
        if (selectedDate.isSameDay(Date())) {
            right_icon.visibility = View.INVISIBLE
        } else {
            right_icon.visibility = View.VISIBLE
        }
    }

    /**
     * The listener calls run before super.onAttach, and checkPrevFragment runs after it with the
     * same context.
     */
    override fun onAttach(context: Context) {
        activityListener = context as? FragmentActivityListener
        activityListener?.hideSwitchFragmentButtons()
        activityListener?.displayBottomBar()
        activityListener?.showToolbar()
        super.onAttach(context)
        checkPrevFragment(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Saved graph state is restored only when isDataRefreshed is false. isFromSummary then
        // makes the first tab switch skip saving its scroll position.
        if (savedInstanceState != null && !isDataRefreshed) {
            getSavedStateGraph(savedInstanceState)
            isFromSummary = true
        }
        return inflater.inflate(R.layout.fragment_hypertension_graph, container, false)
    }

    /**
     * Clears the created flag of the open tab, so the tab selection in onResume fetches that
     * period again instead of redrawing the cache.
     */
    override fun onPause() {
        super.onPause()
        KPLog.d("tag", "onpause")
        when (currentTabPos) {
            0 -> {
                hasDayBeenCreated = false
            }
            1 -> {
                hasWeekBeenCreated = false
            }
            2 -> {
                hasMonthBeenCreated = false
            }
        }
        isFromBackButton = true

    }

    override fun onResume() {
        super.onResume()
        activityListener = context as? FragmentActivityListener
        activityListener?.displayBottomBar()
        activityListener?.displaySwitchFragmentButtons()
        activityListener?.showToolbar()

        activityListener?.unlockDrawbaleMenu()

        // Selecting a tab, or reselecting the tab already selected, reaches setTabs through
        // TabChangeListener, which loads the graph.
        if (isFromBackButton) {
            tabsLayout.getTabAt(currentTabPos)?.select()
        } else {
            tabsLayout.getTabAt(tabPos)?.select()
        }
    }

    /**
     * Saves the open tab, the three offsets and the three tab scroll positions. getSavedStateGraph
     * restores them in onCreateView.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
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
        // Every loadGraphData call reads userEnrollmentProgram, so no load may start before this
        // assignment.
        userEnrollmentProgram = userViewModel.getUser()
        left_icon.setOnClickListener { loadPrevDataForGraphType() }
        right_icon.setOnClickListener { loadNextDataForGraphType() }
        // Retry goes through loadCurrentGraph, which reloads the last period that succeeded for
        // the current mode.
        try_again_text.setOnClickListener { loadCurrentGraph() }
        rv_below_graph.layoutManager = LinearLayoutManager(rv_below_graph.context)
        listBelowGraphHyperTension =
            ProgramHistoricalDataAdapter(rv_below_graph.context)
        rv_below_graph.adapter = listBelowGraphHyperTension

        // Moves each tab's text into a black, centered TextView that auto-sizes from 8 to 10 sp in
        // 1 sp steps.
        val tabCount = tabsLayout.tabCount
        for (index in 0 until tabCount) {
            val tab = tabsLayout.getTabAt(index)
            val textView = TextView(
                RPMApplication.appContext
            )
            textView.setTextColor(Color.BLACK)
            textView.text = tab?.text
            textView.gravity = Gravity.CENTER
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                textView,
                8,
                10,
                1,
                TypedValue.COMPLEX_UNIT_SP
            )

            tab?.customView = textView
        }

        // Registered last, after the adapter exists, because selecting a tab loads data into it.
        tabsLayout.addOnTabSelectedListener(TabChangeListener())
    }

    fun setTabs(tab: TabLayout.Tab?) {
        // Position 0 maps to DAY and 2 maps to MONTH. Position 1, any other value and a null tab
        // map to WEEK.
        currentDatatype = when (tab?.position) {
            2 -> {
                MONTH
            }
            0 -> {
                DAY
            }
            else -> {
                WEEK
            }
        }
        // Recorded on every call, reselection included, with the program name and the mode.
        KPAnalytics.recordEvent(
            getString(
                R.string.analytics_graph_open,
                RPMState.currentProgramName, currentDatatype.toString()
            )
        )
        loadCurrentGraph()
    }

    inner class TabChangeListener : TabLayout.OnTabSelectedListener {
        override fun onTabReselected(tab: TabLayout.Tab?) {
            setTabs(tab)
        }

        override fun onTabSelected(tab: TabLayout.Tab?) {
            // Set before setTabs. onPause, onSaveInstanceState and ReadingClickListener.onClick
            // all read it.
            currentTabPos = tab?.position!!
            setTabs(tab)
            // Runs after the load has started, restoring the scroll position saved for this tab.
            restoreTabScrollInstance(tab?.position, hypertension_graph_layout)
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
            KPLog.d(TAG, "onTabUnselected")
            // After a restore, the first unselect skips saving and only clears isFromSummary.
            if (!isFromSummary) {
                saveTabScrollInstances(tab?.position, hypertension_graph_layout)
            } else {
                isFromSummary = false
            }
        }
    }

    /**
     * A new instance is built on every load. Its init therefore records the view-all analytics
     * event each time the list is bound, not when the link is tapped. The readings, title and mode
     * are copied into the fragment arguments at that moment.
     */
    inner class ReadingClickListener(list: List<IndividualReading>) : View.OnClickListener {

        private val readingFragment = GraphReadingFragment()
        private val readings = list

        init {
            KPAnalytics.recordEvent(
                getString(
                    R.string.analytics_graph_view_all,
                    RPMState.currentProgramName, currentDatatype.toString()
                )
            )
            val args = Bundle()
            // The readings are passed to the reading fragment as one Gson JSON string.
            args.putString(
                "graph_reading_fragment",
                Gson().toJson(list)
            )
            args.putString(
                "week_title_text",
                toolbarTitle
            )
            // True only in DAY mode.
            args.putBoolean(
                "show_time_first",
                currentDatatype == DAY
            )
            args.putString(
                "KEY_MEASUREMENT_TYPE",
                ProgramMeasurementType.HYPERTENSION.typeName
            )
            readingFragment.arguments = args
        }

        /**
         * Does nothing for an empty list. Otherwise it clears the open tab's created flag and sets
         * isFromBackButton, so after the back-stack return onResume reselects the same tab and
         * fetches it again.
         */
        override fun onClick(view: View?) {
            if (readings.isNotEmpty()) {
                when (currentTabPos) {
                    0 -> {
                        hasDayBeenCreated = false
                    }
                    1 -> {
                        hasWeekBeenCreated = false
                    }
                    2 -> {
                        hasMonthBeenCreated = false
                    }
                }
                isFromBackButton = true
                (context as? FragmentActivity)?.supportFragmentManager?.beginTransaction()
                    ?.replace(R.id.frameLayout, readingFragment)
                    ?.addToBackStack(null)
                    ?.commit()
            }
        }
    }

    /**
     * Passed to every showDataSet call. Selection events are only logged.
     */
    inner class ChartClickListener : OnChartValueSelectedListener {
        override fun onNothingSelected() {
            KPLog.d(TAG, "onNothingSelected")
        }

        override fun onValueSelected(e: Entry?, h: Highlight?) {
            KPLog.d(TAG, "onValueSelected")
        }
    }
}
