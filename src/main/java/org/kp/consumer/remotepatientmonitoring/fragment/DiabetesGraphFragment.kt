/*
 * Shows a patient's blood glucose readings in three tabbed modes (a monthly classic table, a
 * single day and a week) and lets the user step back and forward through periods with arrow icons.
 * Selecting a tab maps its position to a GraphMode in setTabs, which calls refreshCurrentGraph,
 * which calls the load method for that mode. Each load method either redraws from a cached Graph
 * or calls fetchGraphData, whose observer hands a successful result to displayGraphView. The
 * has...BeenCreated flags, the cached dayGraph and weekGraph, and the current and offset period
 * counters are shared across these methods and decide whether a server call is made. Tapping a
 * readings link or a meal average card opens GraphReadingFragment with the readings serialized as
 * JSON.
 */
package org.kp.consumer.remotepatientmonitoring.fragment

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import org.kp.consumer.remotepatientmonitoring.entity.GlucoseReading
import org.kp.consumer.remotepatientmonitoring.entity.Graph
import org.kp.consumer.remotepatientmonitoring.entity.GraphEntity
import org.kp.consumer.remotepatientmonitoring.entity.IndividualReading
import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType
import org.kp.consumer.remotepatientmonitoring.entity.Resource
import org.kp.consumer.remotepatientmonitoring.entity.UserEnrollmentProgram
import org.kp.consumer.remotepatientmonitoring.entity.WeeklyAvg
import org.kp.consumer.remotepatientmonitoring.entity.getAllIndividualReadings
import org.kp.consumer.remotepatientmonitoring.entity.getIndividualDayReading
import org.kp.consumer.remotepatientmonitoring.entity.getPosMealIndividualWeeklyReading
import org.kp.consumer.remotepatientmonitoring.entity.getPreMealIndividualWeeklyReading
import org.kp.consumer.remotepatientmonitoring.util.FragmentActivityListener
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.addDays
import org.kp.consumer.remotepatientmonitoring.util.addMonths
import org.kp.consumer.remotepatientmonitoring.util.addWeeks
import org.kp.consumer.remotepatientmonitoring.util.day
import org.kp.consumer.remotepatientmonitoring.util.endOfMonth
import org.kp.consumer.remotepatientmonitoring.util.formatToDayDateDefaults
import org.kp.consumer.remotepatientmonitoring.util.formatToMMMMYYYY
import org.kp.consumer.remotepatientmonitoring.util.getBeginningOfDay
import org.kp.consumer.remotepatientmonitoring.util.getBeginningOfMonth
import org.kp.consumer.remotepatientmonitoring.util.isSameDay
import org.kp.consumer.remotepatientmonitoring.util.isSameMonth
import org.kp.consumer.remotepatientmonitoring.util.monthShortName
import org.kp.consumer.remotepatientmonitoring.util.toMillis
import org.kp.consumer.remotepatientmonitoring.util.weekEndDate
import org.kp.consumer.remotepatientmonitoring.util.weekStartDate
import org.kp.consumer.remotepatientmonitoring.util.year
import org.kp.consumer.remotepatientmonitoring.util.graph.RPMDiabetesGraphUtil
import org.kp.consumer.remotepatientmonitoring.util.graph.RPMDiabetesGraphUtil.GraphMode
import org.kp.consumer.remotepatientmonitoring.util.graph.TargetZoneScatterChart
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import org.kp.consumer.remotepatientmonitoring.views.MealView

/**
 * Every view lookup goes through requireView, so these methods may only run while the fragment has
 * a view; otherwise requireView throws IllegalStateException.
 */
class DiabetesGraphFragment : BaseFragment() {

    /**
     * Each flag becomes true once that mode's data has been drawn, and the matching load method
     * then normally skips the server call. The arrow handlers, onPause and reading clicks clear it
     * to force a fresh fetch.
     */
    private var hasClassicBeenCreated = false
    private var hasDayBeenCreated = false
    private var hasWeekBeenCreated = false
    /**
     * Holds the endOfDayDate of the last successful fetch, not a start date.
     * onConfigurationChanged passes it back into displayGraphView together with latestGraphData
     * and latestSelectedDate.
     */
    private var latestStartDate = 0
    /**
     * Assigned only in the Success branch of fetchGraphData, so readers must check isInitialized
     * first, as onConfigurationChanged does.
     */
    private lateinit var latestGraphData: GraphEntity
    private lateinit var latestSelectedDate: Date

    /**
     * Adapter of the list under the day graph. It is assigned in onViewCreated, so the DAY paths
     * that call setList need that to have run first.
     */
    private lateinit var listBelowGraph: ProgramHistoricalDataAdapter
    /**
     * Pixel width of the whole display, read in onViewCreated and again on configuration change,
     * and handed to the classic table layout.
     */
    private var screenWidth = 0
    /**
     * Set in onPause and before opening the readings screen, so onResume reselects currentTabPos
     * instead of tabPos.
     */
    var isFromBackButton = false
    /**
     * Set when state is restored from a Bundle. The next onTabUnselected then skips saving scroll
     * once and clears it, so the restored scroll values are not overwritten by the first tab
     * switch.
     */
    var isFromSummary = false
    private var activityListener: FragmentActivityListener? = null
    /**
     * Mode of the visible tab. fetchGraphData compares it with the mode captured at request time
     * to drop stale responses, and DiabetesReadingClickListener reads it when built.
     */
    var currentDatatype = GraphMode.WEEK
    /**
     * Starts at the WEEK mode's index. onResume selects this tab unless isFromBackButton is set.
     */
    private var tabPosition = currentDatatype.index
    private lateinit var userEnrollmentProgram: UserEnrollmentProgram
    lateinit var dayGraph: Graph
    lateinit var weekGraph: Graph
    /**
     * Newest-first readings of the last week drawn from a fetch, written in displayGraphView's
     * WEEK branch.
     */
    lateinit var storedWeeklyData: List<IndividualReading>
    /**
     * Text of the period header, passed to the readings screen as its title. Each load method
     * overwrites it before it builds any listener for that period.
     */
    private var toolbarTitle: String = ""
    override var tabPos: Int
        get() = tabPosition
        set(x) {
            tabPosition = x
        }
    private var TAG = "DiabetesGraphFragment"

    /**
     * Created on first access, which happens in onViewCreated through getUser; the same instance
     * then serves every fetchGraphData call.
     */
    private val userViewModelLazy = lazy { Injection.createUserViewModel(this) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Restores the saved graph state unless isDataRefreshed is set. On first creation the
        // Bundle is null and nothing is restored.
        if (savedInstanceState != null && !this.isDataRefreshed) {
            getSavedStateGraph(savedInstanceState)
            isFromSummary = true
        }
        return inflater.inflate(R.layout.fragment_diabetes_graph, container, false)
    }

    /**
     * Lays out the month table in demotable using the current screen width, attaching a readings
     * click listener to each child view the util reports along with its readings. offsetMonth is
     * then synced to currentMonth, so refreshCurrentGraph reloads this same month.
     */
    private fun showClassicView(startDate: Int, selectedDate: Date, graphEntity: GraphEntity) {
        val scatterChart = this.requireView().findViewById<TableLayout>(R.id.demotable)
        RPMDiabetesGraphUtil.showClassicView(
            startDate,
            selectedDate,
            graphEntity,
            screenWidth,
            scatterChart
        ) { childView, individualReadings ->
            childView.setOnClickListener(
                DiabetesReadingClickListener(
                    individualReadings
                )
            )
        }
        setNavigationEnabled(true)
        offsetMonth = currentMonth
        hasClassicBeenCreated = true
    }

    /**
     * Draws a fetched GraphEntity in the current mode and records that mode's period as both
     * current and offset, so a later refresh reloads what is shown. startDate is the endOfDayDate
     * computed by the load methods, and only the classic table uses it.
     */
    private fun displayGraphView(graphEntity: GraphEntity, startDate: Int, selectedDate: Date) {
        when (currentDatatype) {
            GraphMode.CLASSIC -> showClassicView(startDate, selectedDate, graphEntity)
            GraphMode.DAY -> {
                // Sorted newest first. The same list drives the view all link, the list below the
                // graph and the reading screen; an empty list disables the link, so an empty
                // readings screen cannot be opened from it.
                val dayReadings =
                    graphEntity.graph.getIndividualDayReading().sortedByDescending { it.time }
                this.requireView().findViewById<TextView>(R.id.view_all_textview)
                    .setOnClickListener(DiabetesReadingClickListener(dayReadings))
                this.requireView().findViewById<TextView>(R.id.view_all_textview).isEnabled =
                    dayReadings.isNotEmpty()
                // Cached so that loadDayData can redraw without a fetch while hasDayBeenCreated
                // stays true.
                dayGraph = graphEntity.graph
                RPMDiabetesGraphUtil.showDayView(
                    graphEntity.graph,
                    currentDatatype,
                    this.requireView().findViewById<TargetZoneScatterChart>(R.id.scatterChart)
                )
                setNavigationEnabled(true)
                listBelowGraph.setList(dayReadings)
                this.requireView().findViewById<RecyclerView>(R.id.rv_below_graph).invalidate()
                offsetDay = currentDay
                hasDayBeenCreated = true
            }
            GraphMode.WEEK -> {
                // Unlike the day branch, this covers every reading of the week and puts nothing in
                // the list below the graph, which loadWeekData hides.
                val weekReadings =
                    graphEntity.graph.getAllIndividualReadings().sortedByDescending { it.time }
                storedWeeklyData = weekReadings
                this.requireView().findViewById<TextView>(R.id.view_all_textview)
                    .setOnClickListener(DiabetesReadingClickListener(weekReadings))
                this.requireView().findViewById<TextView>(R.id.view_all_textview).isEnabled =
                    weekReadings.isNotEmpty()
                weekGraph = graphEntity.graph
                // Makes visible the meal cards that loadMonthData and loadDayData hide, then fills
                // them.
                displayWeeklyAverages(graphEntity.graph.weeklyAvg)
                //set on click for preMeal post meal averages
                this.requireView().findViewById<CardView>(R.id.pre_meal_average_card)
                    .setOnClickListener(
                        DiabetesReadingClickListener(
                            graphEntity.graph.getPreMealIndividualWeeklyReading().sortedByDescending { it.time }
                        )
                    )
                this.requireView().findViewById<CardView>(R.id.post_meal_average_card)
                    .setOnClickListener(DiabetesReadingClickListener(graphEntity.graph.getPosMealIndividualWeeklyReading().sortedByDescending { it.time }))
                // The same util that draws a day draws the week here; it receives WEEK as the mode
                // along with the graph.
                RPMDiabetesGraphUtil.showDayView(
                    graphEntity.graph,
                    currentDatatype,
                    this.requireView().findViewById<TargetZoneScatterChart>(R.id.scatterChart)
                )
                setNavigationEnabled(true)
                offsetWeek = currentWeek
                hasWeekBeenCreated = true
            }
        }
    }

    /**
     * Both arrows are switched together. The arrow handlers check isEnabled, so disabling them
     * here makes taps during a load do nothing until a result or failure enables them again.
     */
    private fun setNavigationEnabled(enabled: Boolean) {
        this.requireView().findViewById<AppCompatImageView>(R.id.right_icon).isEnabled = enabled
        this.requireView().findViewById<AppCompatImageView>(R.id.left_icon).isEnabled = enabled
    }

    /**
     * Switches to the classic layout and loads a month. For the current month the right arrow is
     * hidden and the table ends at today's day of month, for example 12 when today is the twelfth.
     * For a past month it ends at that month's last day, such as 30.
     */
    private fun loadMonthData(month: Date) {
        this.requireView().findViewById<View>(R.id.classic_layout).visibility = View.VISIBLE
        this.requireView().findViewById<View>(R.id.diabetes_graph_layout).visibility = View.INVISIBLE
        // The meal average cards belong to the week view only.
        setMealViewsVisible(false)
        // Empties both the meal table and demotable before the month is drawn, so cells from a
        // previous month never remain beside new ones.
        populateMealTable()
        this.requireView().findViewById<TextView>(R.id.selected_date).text = month.formatToMMMMYYYY()
        toolbarTitle = month.formatToMMMMYYYY()
        val endOfDayDate = if (month.isSameMonth(Date())) {
            this.requireView().findViewById<AppCompatImageView>(R.id.right_icon).visibility =
                View.INVISIBLE
            month.day()
        } else {
            this.requireView().findViewById<AppCompatImageView>(R.id.right_icon).visibility =
                View.VISIBLE
            month.endOfMonth().day()
        }
        // Without drawn data, the month is requested from midnight of its first day. Otherwise
        // navigation is re-enabled and the spinner dismissed here, because no fetch will do it.
        if (!hasClassicBeenCreated) {
            // fetching data from server
            fetchGraphData(month.getBeginningOfMonth().toMillis(), endOfDayDate, month)
        } else {
            // Data has already been fetched, not making server call.
            // But rendering the UI to show the graph.
            val demoTableChildCount =
                this.requireView().findViewById<TableLayout>(R.id.demotable).childCount
            // An empty table leaves nothing to reuse, so the month is fetched again.
            if (demoTableChildCount == 0)
                fetchGraphData(month.getBeginningOfMonth().toMillis(), endOfDayDate, month)
            setNavigationEnabled(true)
            dismissLoadingSpinner()
        }
    }

    /**
     * Switches to the graph layout with the list below it and loads one day; the right arrow is
     * hidden only when the day is today.
     */
    private fun loadDayData(day: Date) {
        this.requireView().findViewById<View>(R.id.classic_layout).visibility = View.INVISIBLE
        this.requireView().findViewById<View>(R.id.diabetes_graph_layout).visibility = View.VISIBLE
        setMealViewsVisible(false)
        this.requireView().findViewById<RecyclerView>(R.id.rv_below_graph).visibility =
            View.VISIBLE
        this.requireView().findViewById<TextView>(R.id.selected_date).text =
            day.formatToDayDateDefaults()
        toolbarTitle = day.formatToDayDateDefaults()
        val endOfDayDate = if (day.isSameDay(Date())) {
            this.requireView().findViewById<AppCompatImageView>(R.id.right_icon).visibility =
                View.INVISIBLE
            day.day()
        } else {
            this.requireView().findViewById<AppCompatImageView>(R.id.right_icon).visibility =
                View.VISIBLE
            // For a past day this is the day of month of the last day of that month. The value
            // goes on to displayGraphView, whose DAY branch does not use it.
            day.endOfMonth().day()
        }
        if (!hasDayBeenCreated) {
            // Requests data from midnight of the chosen day.
            fetchGraphData(day.getBeginningOfDay().toMillis(), endOfDayDate, day)
        } else {
            // Redraws from the cached dayGraph, repeating displayGraphView's DAY branch but
            // leaving offsetDay and the created flag as they are. The no-data layout is hidden
            // because a cached graph exists.
            val dayReadings = dayGraph.getIndividualDayReading().sortedByDescending { it.time }
            this.requireView().findViewById<TextView>(R.id.view_all_textview)
                .setOnClickListener(DiabetesReadingClickListener(dayReadings))
            this.requireView().findViewById<TextView>(R.id.view_all_textview).isEnabled =
                dayReadings.isNotEmpty()
            RPMDiabetesGraphUtil.showDayView(
                dayGraph,
                currentDatatype,
                this.requireView().findViewById<TargetZoneScatterChart>(R.id.scatterChart)
            )
            listBelowGraph.setList(dayReadings)
            setNavigationEnabled(true)
            this.requireView().findViewById<View>(R.id.no_data_diabetes_layout).visibility = View.GONE
            this.requireView().findViewById<View>(R.id.diabtes_graph).visibility = View.VISIBLE
            dismissLoadingSpinner()
        }
    }

    /**
     * Requests blood glucose graph data for the current mode, starting at startDate in millis. The
     * result is observed with the view lifecycle owner, so callbacks stop once the view is
     * destroyed.
     */
    private fun fetchGraphData(startDate: Long, endOfDayDate: Int, selectedDate: Date) {
        // Captured so that a response arriving after the user switched tabs is ignored; without
        // this, a day response could be drawn into the week view.
        val requestMode = currentDatatype
        userViewModelLazy.value.loadGraphData(
            userEnrollmentProgram,
            RPMState.currentProgramID,
            startDate,
            currentDatatype.type,
            "blood_glucose"
        ).observe(viewLifecycleOwner, Observer { resource ->
            if (requestMode != currentDatatype) return@Observer
            when (resource) {
                is Resource.Loading -> showLoadingSpinner()
                is Resource.Success -> {
                    dismissLoadingSpinner()
                    this.requireView().findViewById<View>(R.id.no_data_diabetes_layout).visibility =
                        View.GONE
                    this.requireView().findViewById<View>(R.id.diabtes_graph).visibility =
                        View.VISIBLE
                    // Kept for onConfigurationChanged, which redraws the classic table from these
                    // three values.
                    latestGraphData = resource.data
                    latestStartDate = endOfDayDate
                    latestSelectedDate = selectedDate
                    displayGraphView(resource.data, endOfDayDate, selectedDate)
                }
                is Resource.Failure -> {
                    // Navigation is re-enabled on failure so the user can move to another period,
                    // and the no-data layout is shown in place of the graph.
                    dismissLoadingSpinner()
                    setNavigationEnabled(true)
                    this.requireView().findViewById<View>(R.id.no_data_diabetes_layout).visibility =
                        View.VISIBLE
                    this.requireView().findViewById<View>(R.id.diabtes_graph).visibility =
                        View.INVISIBLE
                    // A null message from the resource falls back to a generic string resource.
                    val errorMessage = resource.errorMessage ?: getString(R.string.unkonwn_graph_error)
                    // No dialog is shown while the fragment is being removed. The dialog is posted
                    // to the main dispatcher rather than built inline.
                    if (!isRemoving) {
                        GlobalScope.launch(Dispatchers.Main) {
                            AlertDialog.Builder(requireContext())
                                .setMessage(errorMessage)
                                .setPositiveButton(android.R.string.ok, null)
                                .show()
                        }
                    }
                }
            }
        })
        }

    /**
     * Reloads the period stored in the offset counter for the current mode, then sets the current
     * counter to it. Arrows are disabled first, so no second load starts until this one ends. The
     * method locks on the fragment, the same lock the arrow handlers take.
     */
    @Synchronized
    private fun refreshCurrentGraph() {
        showLoadingSpinner()
        setNavigationEnabled(false)
        when (currentDatatype) {
            GraphMode.CLASSIC -> {
                // Example: offsetMonth -2 loads the month two before today's month, and
                // currentMonth becomes -2.
                loadMonthData(Date().addMonths(offsetMonth))
                currentMonth = offsetMonth
            }
            GraphMode.DAY -> {
                loadDayData(Date().addDays(offsetDay))
                currentDay = offsetDay
            }
            GraphMode.WEEK -> {
                loadWeekData(Date().addWeeks(offsetWeek))
                currentWeek = offsetWeek
            }
        }
    }

    /**
     * Loads the week containing aDate in the graph layout with the list below hidden. The title
     * gives the short month name, day and year of the week's first and last day, joined by a dash.
     */
    private fun loadWeekData(aDate: Date) {
        this.requireView().findViewById<View>(R.id.classic_layout).visibility = View.INVISIBLE
        this.requireView().findViewById<View>(R.id.diabetes_graph_layout).visibility = View.VISIBLE
        this.requireView().findViewById<RecyclerView>(R.id.rv_below_graph).visibility =
            View.INVISIBLE
        val firstDay = Date(aDate.time).weekStartDate(1)
        val lastDay = Date(aDate.time).weekEndDate(7)
        val dateTitle =
            "${firstDay.monthShortName()} ${firstDay.day()} ${firstDay.year()} - ${lastDay.monthShortName()} ${lastDay.day()} ${lastDay.year()}"
        this.requireView().findViewById<TextView>(R.id.selected_date).text = dateTitle
        toolbarTitle = dateTitle
        // The right arrow is hidden only when aDate itself is today, compared by day rather than
        // by week.
        val endOfDayDate = if (aDate.isSameDay(Date())) {
            this.requireView().findViewById<AppCompatImageView>(R.id.right_icon).visibility =
                View.INVISIBLE
            aDate.day()
        } else {
            this.requireView().findViewById<AppCompatImageView>(R.id.right_icon).visibility =
                View.VISIBLE
            aDate.endOfMonth().day()
        }
        if (!hasWeekBeenCreated) {
            // Requests data from midnight of the week's first day; aDate, not firstDay, is passed
            // on as the selected date.
            fetchGraphData(firstDay.getBeginningOfDay().toMillis(), endOfDayDate, aDate)
        } else {
            //set on click listeners for preMeal post meal averages and view all
            val weekReadings = weekGraph.getAllIndividualReadings().sortedByDescending { it.time }
            // Redraws from the cached weekGraph, mirroring displayGraphView's WEEK branch without
            // updating offsetWeek, storedWeeklyData or the created flag.
            this.requireView().findViewById<TextView>(R.id.view_all_textview)
                .setOnClickListener(DiabetesReadingClickListener(weekReadings))
            this.requireView().findViewById<TextView>(R.id.view_all_textview).isEnabled =
                weekReadings.isNotEmpty()
            displayWeeklyAverages(weekGraph.weeklyAvg)
            this.requireView().findViewById<CardView>(R.id.pre_meal_average_card)
                .setOnClickListener(DiabetesReadingClickListener(weekGraph.getPreMealIndividualWeeklyReading().sortedByDescending { it.time }))
            this.requireView().findViewById<CardView>(R.id.post_meal_average_card)
                .setOnClickListener(DiabetesReadingClickListener(weekGraph.getPosMealIndividualWeeklyReading().sortedByDescending { it.time }))
            RPMDiabetesGraphUtil.showDayView(
                weekGraph,
                currentDatatype,
                this.requireView().findViewById<TargetZoneScatterChart>(R.id.scatterChart)
            )
            setNavigationEnabled(true)
            this.requireView().findViewById<View>(R.id.no_data_diabetes_layout).visibility = View.GONE
            this.requireView().findViewById<View>(R.id.diabtes_graph).visibility = View.VISIBLE
            dismissLoadingSpinner()
        }
    }

    /**
     * Rebuilds the left column of the classic view. Both tables are emptied, then one MealView
     * with five rows (overnight, breakfast, lunch, dinner and bedtime) is added to mealTable. The
     * three meals get full and eaten apple icons.
     */
    private fun populateMealTable() {
        this.requireView().findViewById<TableLayout>(R.id.mealTable).removeAllViews()
        this.requireView().findViewById<TableLayout>(R.id.demotable).removeAllViews()
        val mealsView = MealView(RPMApplication.appContext)
        if (this.requireView().findViewById<TableLayout>(R.id.mealTable).childCount == 0) {
            if (mealsView.childCount == 0) {
                mealsView.add(getString(R.string.overnight))
                mealsView.add(
                    getString(R.string.breakfast),
                    R.drawable.ic_apple_full_alpha,
                    R.drawable.ic_apple_eaten_alpha
                )
                mealsView.add(
                    getString(R.string.lunch),
                    R.drawable.ic_apple_full_alpha,
                    R.drawable.ic_apple_eaten_alpha
                )
                mealsView.add(
                    getString(R.string.dinner),
                    R.drawable.ic_apple_full_alpha,
                    R.drawable.ic_apple_eaten_alpha
                )
                mealsView.add(getString(R.string.bedtime))
                mealsView.drawView()
            }
            this.requireView().findViewById<TableLayout>(R.id.mealTable).addView(mealsView)
        }
    }

    /**
     * Shows one average: an empty value is displayed as "0" and the unit string is set. The
     * interpretation, text view and arrow image then go to ReadingFragmentUtils, which sets them
     * from the interpretation.
     */
    private fun bindReadingToViews(
        glucoseMeasurementEntity: GlucoseReading,
        averageTextView: TextView,
        averageUnit: TextView,
        averageConditionImage: ImageView
    ) {
        if (glucoseMeasurementEntity.value.isEmpty()) {
            averageTextView.text = "0"
        } else {
            averageTextView.text = glucoseMeasurementEntity.value
        }
        averageUnit.text = getString(R.string.diabetes_measurement_unit)
        ReadingFragmentUtils.setReadingTextAndArrowValuesBasedOnInterpretation(
            glucoseMeasurementEntity.reading_interpretation,
            averageTextView,
            averageConditionImage
        )
    }

    /**
     * INVISIBLE rather than GONE keeps the cards' space in the layout, so hiding them does not
     * shift the views around them.
     */
    private fun setMealViewsVisible(isVisible: Boolean) {
        val visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<CardView>(R.id.pre_meal_average_card).visibility = visibility
        requireView().findViewById<CardView>(R.id.post_meal_average_card).visibility = visibility
        requireView().findViewById<ImageView>(R.id.pre_meal_image).visibility = visibility
        requireView().findViewById<ImageView>(R.id.post_meal_image).visibility = visibility
        requireView().findViewById<TextView>(R.id.pre_meal_average_textview).visibility = visibility
        requireView().findViewById<TextView>(R.id.post_meal_average_textview).visibility =
            visibility
        requireView().findViewById<TextView>(R.id.post_meal_ave_res_unit).visibility = visibility
        requireView().findViewById<TextView>(R.id.pre_meal_ave_res_unit).visibility = visibility
    }

    /**
     * Fills the pre meal and post meal average cards from the week's averages, making them visible
     * first.
     */
    private fun displayWeeklyAverages(weeklyAvg: WeeklyAvg) {
        setMealViewsVisible(true)
        // pre meal averages
        val preMealReading = weeklyAvg.premeal_glucose
        val preMealAverageTextView =
            requireView().findViewById<TextView>(R.id.pre_meal_ave_res_text_view)
        val preMealAverageTextUnit =
            requireView().findViewById<TextView>(R.id.pre_meal_ave_res_unit)
        val preMealAverageConditionImage =
            requireView().findViewById<ImageView>(R.id.pre_meal_arrow)
        bindReadingToViews(
            preMealReading,
            preMealAverageTextView,
            preMealAverageTextUnit,
            preMealAverageConditionImage
        )

        // post meal averages
        val postMealReading = weeklyAvg.postmeal_glucose
        val postMealAverageTextView =
            requireView().findViewById<TextView>(R.id.post_meal_ave_res_text_view)
        val postMealAverageTextUnit =
            requireView().findViewById<TextView>(R.id.post_meal_ave_res_unit)
        val postMealAverageConditionImage =
            requireView().findViewById<ImageView>(R.id.post_meal_arrow_image)
        bindReadingToViews(
            postMealReading,
            postMealAverageTextView,
            postMealAverageTextUnit,
            postMealAverageConditionImage
        )
    }

    /**
     * The safe cast leaves activityListener null when the host does not implement
     * FragmentActivityListener, and every call on it is then skipped. Switch buttons are hidden
     * here and shown again in onResume.
     */
    override fun onAttach(context: Context) {
        activityListener = context as? FragmentActivityListener
        activityListener?.hideSwitchFragmentButtons()
        activityListener?.displayBottomBar()
        activityListener?.showToolbar()
        super.onAttach(context)
        // Runs after super.onAttach, so the fragment is already attached when checkPrevFragment
        // receives the context.
        checkPrevFragment(context)
    }

    /**
     * Only the classic table depends on screen width, so only CLASSIC re-measures, rebuilds the
     * meal column and redraws from the last fetched data. Before any successful fetch there is
     * nothing to redraw.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (currentDatatype == GraphMode.CLASSIC) {
            screenWidth = Resources.getSystem().displayMetrics.widthPixels
            populateMealTable()
            if (::latestGraphData.isInitialized && ::latestSelectedDate.isInitialized)
                displayGraphView(latestGraphData, latestStartDate, latestSelectedDate)
        }
    }

    /**
     * Clears the created flag of the visible tab so its next load fetches again, and marks the
     * return so onResume reselects currentTabPos. Positions 0, 1 and 2 are classic, day and week,
     * matching setTabs.
     */
    override fun onPause() {
        super.onPause()
        KPLog.d("tag", "onpause")
        when (currentTabPos) {
            0 -> hasClassicBeenCreated = false
            1 -> hasDayBeenCreated = false
            2 -> hasWeekBeenCreated = false
        }
        isFromBackButton = true
    }

    /**
     * Shows the host's bars and switch buttons, unlocks its menu, then selects a tab. Selecting it
     * runs onTabSelected, or onTabReselected when that tab is already selected; both call setTabs,
     * which reloads the graph.
     */
    override fun onResume() {
        super.onResume()
        activityListener = context as? FragmentActivityListener
        activityListener?.displayBottomBar()
        activityListener?.displaySwitchFragmentButtons()
        activityListener?.showToolbar()
        activityListener?.unlockDrawbaleMenu()
        if (isFromBackButton) this.requireView().findViewById<TabLayout>(R.id.tabsLayout)
            .getTabAt(currentTabPos)?.select()
        else this.requireView().findViewById<TabLayout>(R.id.tabsLayout).getTabAt(tabPos)?.select()
    }

    /**
     * Stores the tab, each mode's offset and each tab's scroll, so onCreateView can restore them
     * from the Bundle.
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

    /**
     * Wires the arrows, the try again text, the list adapter and the tab views. The tab listener
     * is added last, so no tab-driven reload can run before the rest is set up.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        screenWidth = Resources.getSystem().displayMetrics.widthPixels
        userEnrollmentProgram = userViewModelLazy.value.getUser()
        // The handler checks isEnabled under the fragment lock, so a tap while a load is running
        // is ignored. The created flag is cleared to force a fetch, and the counter is decremented
        // before use: with currentMonth 0, a tap loads Date().addMonths(-1), the month before
        // today's.
        this.requireView().findViewById<AppCompatImageView>(R.id.left_icon).setOnClickListener {
            synchronized(this) {
                if (this.requireView().findViewById<AppCompatImageView>(R.id.left_icon).isEnabled) {
                    setNavigationEnabled(false)
                    when (currentDatatype) {
                        GraphMode.CLASSIC -> {
                            hasClassicBeenCreated = false
                            loadMonthData(Date().addMonths(--currentMonth))
                        }
                        GraphMode.DAY -> {
                            hasDayBeenCreated = false
                            loadDayData(Date().addDays(--currentDay))
                        }
                        GraphMode.WEEK -> {
                            hasWeekBeenCreated = false
                            loadWeekData(Date().addWeeks(--currentWeek))
                        }
                    }
                }
            }
        }

        // Mirror of the left arrow with the counter incremented. The load methods hide this arrow
        // when the loaded date is in the current month (classic) or is today (day and week).
        this.requireView().findViewById<AppCompatImageView>(R.id.right_icon).setOnClickListener {
            synchronized(this) {
                if (this.requireView().findViewById<AppCompatImageView>(R.id.right_icon).isEnabled) {
                    setNavigationEnabled(false)
                    when (currentDatatype) {
                        GraphMode.CLASSIC -> {
                            hasClassicBeenCreated = false
                            loadMonthData(Date().addMonths(++currentMonth))
                        }
                        GraphMode.DAY -> {
                            hasDayBeenCreated = false
                            loadDayData(Date().addDays(++currentDay))
                        }
                        GraphMode.WEEK -> {
                            hasWeekBeenCreated = false
                            loadWeekData(Date().addWeeks(++currentWeek))
                        }
                    }
                }
            }
        }

        // Retries the period held in the current mode's offset counter.
        this.requireView().findViewById<TextView>(R.id.try_again_text)
            .setOnClickListener {
                refreshCurrentGraph()
            }

        // The adapter is created here, before any tab is selected, because the DAY path calls
        // setList on it.
        val recyclerView = this.requireView().findViewById<RecyclerView>(R.id.rv_below_graph)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        listBelowGraph = ProgramHistoricalDataAdapter(recyclerView.context)
        recyclerView.adapter = listBelowGraph

        // Each tab keeps its label but shows it in a custom black text view. The text auto-sizes
        // between 8 and 10 sp in 1 sp steps to fit.
        for (i in 0 until requireView().findViewById<TabLayout>(R.id.tabsLayout).tabCount) {
            val tab = requireView().findViewById<TabLayout>(R.id.tabsLayout).getTabAt(i)

            val customTextForSecondTab = TextView(RPMApplication.appContext)
            customTextForSecondTab.setTextColor(Color.BLACK)
            customTextForSecondTab.text = tab?.text
            customTextForSecondTab.gravity = Gravity.CENTER
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                customTextForSecondTab, 8,
                10, 1, TypedValue.COMPLEX_UNIT_SP
            )
            tab?.customView = customTextForSecondTab
        }
        this.requireView().findViewById<TabLayout>(R.id.tabsLayout)
            .addOnTabSelectedListener(TabChangeListener())
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Keeps the shown mode and scroll positions in step with the tab strip: selecting a tab loads
     * its mode and restores its scroll, and unselecting one saves the scroll of the tab being
     * left.
     */
    inner class TabChangeListener : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            // currentTabPos is set before setTabs, so later pause and click handlers see the new
            // tab.
            currentTabPos = tab?.position!!
            setTabs(tab)
            when (tab?.position) {
                // Classic has its own scroll container. The day and week tabs share
                // diabetes_graph_layout but restore scroll under their own position.
                0 ->
                    restoreTabScrollInstance(tab?.position, this@DiabetesGraphFragment.requireView().findViewById(R.id.classic_layout))
                1, 2 ->
                    restoreTabScrollInstance(tab?.position, this@DiabetesGraphFragment.requireView().findViewById(R.id.diabetes_graph_layout))
                else -> KPLog.d(TAG, "err: tab does not exist")
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
            KPLog.d(TAG, "onTabUnselected")
            // After a restore from saved state, the first unselection skips saving and only clears
            // isFromSummary.
            if (!isFromSummary) {
                when ( tab?.position ){
                    0 ->
                        saveTabScrollInstances(tab?.position, this@DiabetesGraphFragment.requireView().findViewById(R.id.classic_layout))
                    1, 2 ->
                        saveTabScrollInstances(tab?.position, this@DiabetesGraphFragment.requireView().findViewById(R.id.diabetes_graph_layout))
                    else -> KPLog.d(TAG, "err: tab does not exist")
                }
            } else isFromSummary = false
        }
        /**
         * Reselecting reloads the graph, which is how onResume refreshes a tab that is already
         * selected.
         */
        override fun onTabReselected(tab: TabLayout.Tab?) {
            setTabs(tab)
        }
    }

    /**
     * Opens GraphReadingFragment for a fixed list of readings. The readings as JSON, toolbarTitle
     * and the time-first choice are all captured when the listener is built, not when it is
     * clicked, so each listener shows the period it was made for.
     */
    inner class DiabetesReadingClickListener(
        private val readings: List<IndividualReading>
    ) : View.OnClickListener {
        /**
         * One fragment instance is made per listener, and every click on that listener commits the
         * same instance.
         */
        private val readingFragment = GraphReadingFragment()

        init {
            // One analytics event is recorded per listener built, tagged with the program name and
            // the current mode.
            KPAnalytics.recordEvent(getString(R.string.analytics_graph_view_all, RPMState.currentProgramName, currentDatatype.toString()))
            val bundle = Bundle()
            bundle.putString("graph_reading_fragment", Gson().toJson(readings))
            // Classic and day lists show time first; the week list does not.
            val showTimeFirst = when (currentDatatype) {
                GraphMode.CLASSIC -> true
                GraphMode.DAY -> true
                GraphMode.WEEK -> false
            }

            bundle.putString("week_title_text", toolbarTitle)
            bundle.putBoolean("show_time_first", showTimeFirst)
            bundle.putString("KEY_MEASUREMENT_TYPE", ProgramMeasurementType.DIABETES.typeName)
            readingFragment.arguments = bundle
        }

        override fun onClick(v: View?) {
            // An empty list makes the click do nothing, so cards without readings are inert.
            if (readings.isNotEmpty()) {
                // The visible tab's created flag is cleared so that returning from the readings
                // screen fetches again, and isFromBackButton makes onResume reselect this tab.
                when (currentTabPos) {
                    0 -> hasClassicBeenCreated = false
                    1 -> hasDayBeenCreated = false
                    2 -> hasWeekBeenCreated = false
                }
                isFromBackButton = true
                (context as FragmentActivity).supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.container, readingFragment)
                    .addToBackStack(null)
                    .commit()
            }
        }
    }

    /**
     * Maps the tab position to a mode: 0 is classic, 1 is day, and any other position, including a
     * null tab, is week. It then records a graph open event and reloads the period stored in that
     * mode's offset counter.
     */
    fun setTabs(tab: TabLayout.Tab?) {
        currentDatatype = when (tab?.position) {
            0 -> GraphMode.CLASSIC
            1 -> GraphMode.DAY
            else -> GraphMode.WEEK
        }
        KPAnalytics.recordEvent(
            getString(
                R.string.analytics_graph_open,
                RPMState.currentProgramName,
                currentDatatype.toString()
            )
        )
        refreshCurrentGraph()
    }
}
