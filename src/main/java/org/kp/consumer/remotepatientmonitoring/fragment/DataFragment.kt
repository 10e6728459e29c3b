/*
 * Shows the user's measurement history in a scrolling list and narrows it by reading range, meal
 * tag and a day-based date window. Filter values come from shared preferences each time the view
 * is created, and they are written back before FilterFragment replaces this screen, so the two
 * screens exchange them through those keys. Measurements live in the activity-scoped
 * SharedViewModel, and the try-again link fetches a year of log book data and posts it there.
 * returnReadingListOrEmptyList turns one measurement type's raw entries into reading objects,
 * records their earliest and latest times, and drops those outside the filters. Scroll position is
 * captured in onPause and restored in onResume.
 */
package org.kp.consumer.remotepatientmonitoring.fragment

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.rpm.data.MeasurementListObserver
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.BaseActivity
import org.kp.consumer.remotepatientmonitoring.adapter.ProgramHistoricalDataAdapter
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.Entry
import org.kp.consumer.remotepatientmonitoring.entity.LogEntity
import org.kp.consumer.remotepatientmonitoring.entity.Measurement
import org.kp.consumer.remotepatientmonitoring.entity.Resource
import org.kp.consumer.remotepatientmonitoring.model.DiabetesReading
import org.kp.consumer.remotepatientmonitoring.model.HyperTensionReading
import org.kp.consumer.remotepatientmonitoring.model.SpO2Reading
import org.kp.consumer.remotepatientmonitoring.model.WeightReading
import org.kp.consumer.remotepatientmonitoring.util.FragmentActivityListener
import org.kp.consumer.remotepatientmonitoring.util.Injection
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.addDays
import org.kp.consumer.remotepatientmonitoring.util.addYears
import org.kp.consumer.remotepatientmonitoring.util.getBeginningOfDay
import org.kp.consumer.remotepatientmonitoring.util.toMillis
import org.kp.consumer.remotepatientmonitoring.util.utcToLocalDate
import org.kp.consumer.remotepatientmonitoring.util.preference.PreferenceHelper
import org.kp.consumer.remotepatientmonitoring.util.preference.PreferenceHelper.set
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import org.kp.consumer.remotepatientmonitoring.viewmodel.SharedViewModel
import org.kp.consumer.remotepatientmonitoring.viewmodel.UserViewModel
import java.util.Date

class DataFragment : BaseFragment() {
    /**
     * Built on first access through Injection; in this file that first access is
     * loadMeasurementData, run from the try-again link.
     */
    val userViewModel: UserViewModel by lazy { Injection.createUserViewModel(this) }
    /**
     * Null when the host does not implement FragmentActivityListener, in which case every ?. call
     * on it does nothing.
     */
    private var activityListener: FragmentActivityListener? = null
    /**
     * Obtained from the host activity's ViewModelProvider in onViewCreated, so its measurement
     * list is shared with other fragments of that activity and outlives this fragment's view; it
     * must be set before the null check that follows it there.
     */
    private lateinit var sharedViewModel: SharedViewModel
    lateinit var historicalRVAdapter: ProgramHistoricalDataAdapter
    /**
     * Backed by the preference file named RPM_PREF; onViewCreated reads the filter keys from it
     * and the filter click writes them back.
     */
    private val preferences by lazy {
        PreferenceHelper.customPrefs(RPMApplication.appContext, "RPM_PREF")
    }


    /**
     * Active filters, which onViewCreated replaces from preferences; a null or unrecognised range
     * filter and a null or empty meal tag keep every reading.
     */
    var measurementTypeFilter: String? = null
    var mealTagFilter: String? = null
    var minDateFilter: Long = 0
    var maxDateFilter: Long = Long.MAX_VALUE
    var readingRangeFilter: String? = null
    /**
     * Earliest reading time from the latest returnReadingListOrEmptyList call, in local epoch
     * millis, or null when that call found no entries; it is saved for the filter screen together
     * with minEndDate.
     */
    var minStartDate : Long? = null
    /**
     * Each returnReadingListOrEmptyList call that yields a date appends one, and nothing in this
     * file clears them, so their min and max span every call on this fragment instance, duplicates
     * included.
     */
    val firstReadingDates= arrayListOf<Long>()
    val mostRecentReadingDates= arrayListOf<Long>()
    /**
     * Latest reading time from the latest returnReadingListOrEmptyList call, or null in the same
     * cases as minStartDate.
     */
    var minEndDate : Long? = null

    /**
     * Hides the switch buttons on attach; onResume shows them again once the fragment is visible.
     */
    override fun onAttach(context: Context) {
        activityListener = context as? FragmentActivityListener
        activityListener?.hideSwitchFragmentButtons()
        activityListener?.displayBottomBar()
        activityListener?.showToolbar()
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Hands the saved bundle to the base class before the view exists, and only when the
        // fragment is being recreated.
        if (savedInstanceState != null) {
            this.getSavedStateRecyclerView(savedInstanceState)
        }
        return inflater.inflate(R.layout.fragment_data, container, false)
    }

    override fun onPause() {
        super.onPause()
        val rv = this.view?.findViewById<RecyclerView>(R.id.data_list_rv)
        if (rv != null) {
            // The offset is the first laid-out child's top minus the list's top padding; e.g. a
            // child top of 40 px with 16 px padding stores 24. With no children the offset keeps
            // its last value.
            val topView: View? = rv.layoutManager?.getChildAt(0)
            topView?.let { view ->
                this.offset = topView.top - rv.paddingTop
            }
            val layoutManager: LinearLayoutManager? = rv.layoutManager as? LinearLayoutManager

            // Falls back to position 0 when the layout manager is missing or not linear.
            this.firstVisiblePosition = layoutManager?.findFirstVisibleItemPosition() ?: 0
            this.scrollOffset = offset
        }
    }

    override fun onResume() {
        super.onResume()
        val recyclerView = this.requireView().findViewById<RecyclerView>(R.id.data_list_rv)
        if (recyclerView.layoutManager != null) {
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            // Restores the position and pixel offset captured in onPause.
            layoutManager.scrollToPositionWithOffset(firstVisiblePosition, scrollOffset)
        }
        // Re-reads the listener from the current context and shows the switch buttons hidden in
        // onAttach; the cast below requires the host to be a BaseActivity.
        activityListener = context as? FragmentActivityListener
        activityListener?.displayBottomBar()
        activityListener?.displaySwitchFragmentButtons()
        activityListener?.showToolbar()
        activityListener?.unlockDrawbaleMenu()
        (activity as BaseActivity).setActionBarWithHBMenuWithSubNav()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val recyclerView = this.view?.findViewById<RecyclerView>(R.id.data_list_rv)
        // Passes the list, or null when the view is already gone, to the base class.
        this.setSavedStateRecyclerView(outState, recyclerView)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs on every view creation, including the return from the back stack, so values stored
        // under these keys since the last view are picked up.
        readingRangeFilter = preferences.getString("KEY_READING_RANGE", null)
        mealTagFilter = preferences.getString("KEY_MEAL_TAG", null)
        measurementTypeFilter = preferences.getString("KEY_MEASUREMENT_TYPE", null)
        // Both dates default to -1 when never saved; the date filters below skip the window only
        // when both are negative.
        // The window holds whole days, from the start day through the end day.
        minDateFilter = preferences.getLong("KEY_MIN_DATE", -1).let { if (it > 0) Date(it).getBeginningOfDay().toMillis() - 1 else it }
        maxDateFilter = preferences.getLong("KEY_MAX_DATE", -1).let { if (it > 0) Date(it).getBeginningOfDay().addDays(1).toMillis() else it }

        // A stored 0 leaves maxDateFilter at 0 from the line above, which would fail every time <
        // maxDateFilter check, so it is widened to no upper bound instead.
        if (preferences.getLong("KEY_MAX_DATE", -1) == 0L) {
            maxDateFilter = Long.MAX_VALUE
        }

        activity?.let {
            sharedViewModel = ViewModelProvider(it).get(SharedViewModel::class.java)
        }
        // Without measurements yet the empty-state views are shown until the try-again load posts some.
        if (sharedViewModel.measurements.value == null) {
            requireView().findViewById<RecyclerView>(R.id.data_list_rv).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.filter_tv).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.imageView).visibility = View.GONE
            requireView().findViewById<View>(R.id.no_data).visibility = View.VISIBLE
        }
        // Bound to viewLifecycleOwner, so the observer detaches when the view is destroyed and a
        // new one is added each time the view is recreated; it is given this fragment.
        sharedViewModel.measurements.observe(viewLifecycleOwner, MeasurementListObserver<Any>(this))

        requireView().findViewById<TextView>(R.id.try_again_text).setOnClickListener {
            // Reloads the current program; loadMeasurementData dismisses the spinner on both
            // success and failure.
            showLoadingSpinner()
            loadMeasurementData(RPMState.currentProgramID)
        }

        requireView().findViewById<View>(R.id.filter_view).setOnClickListener {

            // Stores the live filters, plus the date bounds from the latest
            // returnReadingListOrEmptyList call, before the filter screen opens.
            preferences.set("KEY_MEASUREMENT_TYPE", measurementTypeFilter)
            preferences.set("KEY_MEAL_TAG", mealTagFilter)
            preferences.set("KEY_READING_RANGE", readingRangeFilter)
            preferences.set("KEY_MIN_START_DATE", minStartDate)
            preferences.set("KEY_MIN_END_DATE", minEndDate)


            // Replaces the container and goes on the back stack, so Back recreates this fragment's
            // view; commitAllowingStateLoss lets the commit run even after state was saved.
            // Nothing happens if the context is not a FragmentActivity.
            val ft = (context as? FragmentActivity)?.supportFragmentManager?.beginTransaction()
            val filterFragment = FilterFragment()
            ft?.replace(R.id.container, filterFragment)
            ft?.addToBackStack("null")
            ft?.commitAllowingStateLoss()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Requests one year of log book data ending now, as epoch millis. The stored log entity is
     * deleted first and is replaced, with the measurements posted, only when the result has at
     * least one measurement, so an empty success leaves nothing stored and the list unchanged. The
     * result is observed for the life of the current view.
     */
    fun loadMeasurementData(programIdToDisplay: Int) {
        val user = RPMState.currentUser
        val startInString = Date().addYears(-1).toMillis()
        val endInString = Date().toMillis()
        userViewModel.deleteLogEntity()
        userViewModel.loadLogBook(user, programIdToDisplay, startInString, endInString).observe(viewLifecycleOwner) { resource ->
            if (resource is Resource.Success) {
                val logEntity = resource.data as LogEntity
                if (logEntity.measurements.isNotEmpty()) {
                    userViewModel.insertLogEntity(logEntity)
                    sharedViewModel.measurements.postValue(logEntity.measurements)
                }
                dismissLoadingSpinner()
            } else if (resource is Resource.Failure) {
                dismissLoadingSpinner()
                // Falls back to a generic string when the failure carries no message.
                val errorMessage = resource.errorMessage?.let {
                    resource.errorMessage
                } ?: getString(R.string.unkonwn_login_error)
                displayDialog(errorMessage)
            }
        }
    }

    private fun displayDialog(message: String) {
        // Shows the dialog from a main-thread coroutine; requireContext throws if the fragment has
        // detached by the time the coroutine runs.
        GlobalScope.launch(Dispatchers.Main) {
            AlertDialog.Builder(requireContext())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
        }
    }

    /**
     * Earliest and latest of the dates recorded so far, or null when none have been recorded.
     */
    fun getFirstReadingDateOfAllPrograms(): Long? = firstReadingDates.minOrNull()

    fun getMostRecentReadingDateOfAllPrograms(): Long? = mostRecentReadingDates.maxOrNull()

    /**
     * Uses only the first Measurement whose type matches; no match, null entries or an unknown
     * type give an empty list. Before filtering it overwrites minStartDate and minEndDate and
     * appends to the two date lists, so those dates describe all of the type's readings, not just
     * the kept ones. It takes the last reading as earliest and the first as latest, so entries
     * must arrive newest first.
     */
    fun returnReadingListOrEmptyList(measurementList: List<Measurement>, type: String): List<Any> {

        val filteredMeasurement = measurementList.firstOrNull { it.measurement_type == type } ?: return emptyList()

        val entryListFromAPI = filteredMeasurement.entries
                ?: return emptyList()
        val filteredList: List<Any> = when (type) {
            "blood_pressure" -> {
                // Entries sharing a timestamp become one reading, and a missing metric is filled
                // with an empty Entry; e.g. diastolic 80, systolic 120 and pulse 70 all at time T
                // give one reading. groupBy keeps keys in first-seen order, so list order is
                // preserved.
                val entryList = entryListFromAPI.groupBy { it?.time }.map { (time, itemList) ->
                    HyperTensionReading(itemList.firstOrNull { it?.metric_type == "diastolic" }
                            ?: Entry(), itemList.firstOrNull { it?.metric_type == "systolic" }
                            ?: Entry(), itemList.firstOrNull { it?.metric_type == "pulse" }
                            ?: Entry())
                }
                firstReadingDates.apply {
                    // The earliest date comes from the last reading's diastolic time, the latest
                    // from the first reading's systolic time.
                    minStartDate = entryList.lastOrNull()?.diastolic?.time?.let {
                        it.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")?.time
                    }
                    minStartDate?.let { this.add(it) }
                }
                mostRecentReadingDates.apply {
                    minEndDate = entryList.firstOrNull()?.systolic?.time?.let {
                        it.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")?.time }
                    minEndDate?.let { this.add(it) }
                }

                // Normal keeps readings whose systolic and diastolic are both Normal; Out_of_range
                // keeps those where either is Hypo or Hyper. The date window tests the systolic
                // time only, and each such time must parse, since !! throws otherwise.
                entryList.filter {
                    !(readingRangeFilter == "Normal" && !((it.systolic.reading_interpretation == "Normal")
                            && (it.diastolic.reading_interpretation == "Normal")))
                }.filter {
                    !(readingRangeFilter == "Out_of_range" && !((it.systolic.reading_interpretation == "Hypo" || it.systolic.reading_interpretation == "Hyper")
                            || (it.diastolic.reading_interpretation == "Hypo" || it.diastolic.reading_interpretation == "Hyper")))
                }.filter {
                    (minDateFilter < 0 && maxDateFilter < 0)
                            || (it.systolic.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")!!.time >= minDateFilter + 1
                            && it.systolic.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")!!.time < maxDateFilter)
                }
            }


            "weight" -> {
                // Only body_weight entries are kept, one reading each, and their single
                // interpretation decides both range filters.
                val entryList = entryListFromAPI.filter { it?.metric_type == "body_weight" }.map{WeightReading(weight = it)}

                firstReadingDates.apply {
                    minStartDate = entryList.lastOrNull()?.weight?.time?.let {
                        it.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")?.time
                    }
                    minStartDate?.let { this.add(it) }
                }
                mostRecentReadingDates.apply {
                    minEndDate = entryList.firstOrNull()?.weight?.time?.let {
                        it.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")?.time }
                    minEndDate?.let { this.add(it) }
                }

                entryList.filter {
                    !(readingRangeFilter == "Normal" && !(it.weight.reading_interpretation == "Normal"))
                }.filter {
                    !(readingRangeFilter == "Out_of_range" && !((it.weight.reading_interpretation == "Hypo" || it.weight.reading_interpretation == "Hyper")))
                }.filter {
                    (minDateFilter < 0 && maxDateFilter < 0)
                            || (it.weight.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")!!.time >= minDateFilter + 1
                            && it.weight.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")!!.time < maxDateFilter)
                }
            }

            "oxygen_saturation" -> {
                // Groups by timestamp as blood pressure does, pairing spo2 with pulse; the dates
                // and the window use the spo2 time.
                val entryList = entryListFromAPI.groupBy { it?.time }.map { (time, itemList) ->
                    SpO2Reading(itemList.firstOrNull { it?.metric_type == "spo2" }?: Entry(), itemList.firstOrNull { it?.metric_type == "pulse" }
                            ?: Entry())
                }

                firstReadingDates.apply {
                    minStartDate = entryList.lastOrNull()?.spo2?.time?.let {
                        it.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")?.time
                    }
                    minStartDate?.let { this.add(it) }
                }
                mostRecentReadingDates.apply {
                    minEndDate = entryList.firstOrNull()?.spo2?.time?.let {
                        it.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")?.time }
                    minEndDate?.let { this.add(it) }
                }
                entryList.filter {
                    !(readingRangeFilter == "Normal" && !(it.spo2.reading_interpretation == "Normal"))
                }.filter {
                    !(readingRangeFilter == "Out_of_range" && !((it.spo2.reading_interpretation == "Hypo" || it.spo2.reading_interpretation == "Hyper")))
                }.filter {
                    (minDateFilter < 0 && maxDateFilter < 0)
                            || (it.spo2.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")!!.time >= minDateFilter + 1
                            && it.spo2.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")!!.time < maxDateFilter)
                }

            }
            "blood_glucose" -> {
                KPLog.d("DataFragment", "Diabetes works")
                // Every entry is mapped regardless of metric_type, because in this branch
                // metric_type is the value mealTagFilter is compared with.
                val entryList = entryListFromAPI.map { DiabetesReading(it.id, it.time, it.user_notes, it.metric_type, it.value, it.reading_interpretation) }

                firstReadingDates.apply {
                    // As in the other branches, an empty entry list leaves the dates null.
                    minStartDate = entryList.lastOrNull()?.time?.let {
                        it.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")?.time
                    }
                    minStartDate?.let { this.add(it) }
                }
                mostRecentReadingDates.apply {
                    minEndDate = entryList.firstOrNull()?.time?.let {
                        it.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")?.time }
                    minEndDate?.let { this.add(it) }
                }

                // The filters narrow this copy in turn: meal tag, then range, then the date
                // window, which here runs only when both bounds are non-negative.
                var filteredList = entryList.toList()

               if(!mealTagFilter.isNullOrEmpty()){
                    filteredList=filteredList.filter { it.metric_type==mealTagFilter }
                }
                if (readingRangeFilter=="Normal"){filteredList = filteredList.filter { it.reading_interpretation =="Normal" }}
                if (readingRangeFilter=="Out_of_range"){filteredList = filteredList.filter { it.reading_interpretation == "Hypo" || it.reading_interpretation == "Hyper" }}
                if((minDateFilter >= 0 && maxDateFilter >= 0)){filteredList = filteredList.filter {
                    it.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")!!.time >= minDateFilter + 1  && it.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")!!.time< maxDateFilter }}
                filteredList
            }
            else -> emptyList()
        }
        return filteredList
    }
}
