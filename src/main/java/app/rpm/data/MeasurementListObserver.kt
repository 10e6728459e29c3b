/*
 * Rebuilds the data fragment's reading history each time the observed measurement list changes. It
 * first finds the consented program matching RPMState.currentProgramID, makes it the current
 * program, and refreshes the welcome activity's slide menu and toolbar title. It then resets the
 * list and empty-state views. For a non-empty list it installs a new ProgramHistoricalDataAdapter
 * on the fragment and fills it with the readings that fit the program type implied by the
 * measurements. A multi-measurement program merges all types and sorts them again.
 */
package app.rpm.data

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.WelcomeToProgramActivity
import org.kp.consumer.remotepatientmonitoring.adapter.ProgramHistoricalDataAdapter
import org.kp.consumer.remotepatientmonitoring.entity.Program
import org.kp.consumer.remotepatientmonitoring.entity.Measurement
import org.kp.consumer.remotepatientmonitoring.entity.ProgramType
import org.kp.consumer.remotepatientmonitoring.fragment.DataFragment
import org.kp.consumer.remotepatientmonitoring.fragment.ReadingDateDescendingComparator
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState

internal class MeasurementListObserver<T>(private val fragment: DataFragment) : Observer<List<Measurement>> {
    override fun onChanged(readingList: List<Measurement>) {
        // Linear search for the first consent whose id equals the current program id. A null
        // consent list or no match leaves program null, and an empty Program() is then stored as
        // current.
        val patientConsents: List<Program>? = fragment.userViewModel.getPatientConsent()
        var program: Program? = null
        patientConsents?.let {
            for(session in it) {
                if(session.id == RPMState.currentProgramID) {
                    program = session
                    break
                }
            }
        }
        // The type comes from the readings themselves, not from the matched program.
        val programType = ProgramType.getTypeByMeasurements(readingList)
        // This runs before the toolbar reads RPMState.currentProgramName below.
        RPMState.setCurrentProgram(program ?: Program())
        // Dynamically sets toolbar title
        try {
            // The safe cast yields null on any other host activity, so both updates are skipped
            // there. The catch only logs, so a failure in the menu or title update does not stop
            // the list from being rebuilt.
            val welcomeToProgramActivity: WelcomeToProgramActivity? = fragment.activity as? WelcomeToProgramActivity?
            welcomeToProgramActivity?.initSlideMenuWithUserAndProgram()
            welcomeToProgramActivity?.findViewById<TextView>(R.id.program_toolbar_title)?.text = RPMState.currentProgramName
        }catch (e: Exception) {
            KPLog.d("Casting Issues", e.localizedMessage ?: "")
        }

        // requireView throws IllegalStateException when the fragment has no view, so this observer
        // depends on the view existing when data arrives.
        val readingsListRV = fragment.requireView().findViewById<RecyclerView>(R.id.data_list_rv)
        readingsListRV.visibility = View.VISIBLE
        val filterTV = fragment.requireView().findViewById<TextView>(R.id.filter_tv)
        filterTV.visibility = View.VISIBLE
        fragment.requireView().findViewById<ImageView>(R.id.imageView).visibility = View.VISIBLE
        val noData = fragment.requireView().findViewById<View>(R.id.no_data)
        // The list views are shown and the empty-data view hidden before the empty check; an
        // empty list then hides the list and shows the empty-data view.
        noData.visibility = View.GONE
        // An empty list returns before any adapter is created, so fragment.historicalRVAdapter
        // keeps the adapter from the previous update.
        if (readingList.isEmpty()) {
            readingsListRV.visibility = View.GONE
            noData.visibility = View.VISIBLE
            return
        } else {
            // Each non-empty update installs a brand-new adapter, so no rows carry over from an
            // earlier emission.
            readingsListRV.layoutManager = LinearLayoutManager(readingsListRV.context)
            fragment.historicalRVAdapter = ProgramHistoricalDataAdapter(readingsListRV.context)
            readingsListRV.adapter = fragment.historicalRVAdapter
        }

        // Single-type programs show only the readings that returnReadingListOrEmptyList returns
        // for that type's key and ignore measurementTypeFilter. Any type not listed here passes no
        // list to the new adapter.
        when(programType) {
            ProgramType.HYPERTENSION -> {
                val bloodPressureList = fragment.returnReadingListOrEmptyList(readingList, "blood_pressure")
                fragment.historicalRVAdapter.setList(bloodPressureList)
            }
            ProgramType.DIABETES -> {
                val bloodGlucoseList = fragment.returnReadingListOrEmptyList(readingList, "blood_glucose")
                fragment.historicalRVAdapter.setList(bloodGlucoseList)
            }
            ProgramType.SPO2 -> {
                val spO2List = fragment.returnReadingListOrEmptyList(readingList, "oxygen_saturation")
                fragment.historicalRVAdapter.setList(spO2List)
            }
            ProgramType.WEIGHT -> {
                val weightList = fragment.returnReadingListOrEmptyList(readingList, "weight")
                fragment.historicalRVAdapter.setList(weightList)
            }
            ProgramType.MULTI -> {
                // A non-blank filter keeps only the readings of the matching measurement type
                val weightList = if (!fragment.measurementTypeFilter.isNullOrBlank() && fragment.measurementTypeFilter != "weight") emptyList() else fragment.returnReadingListOrEmptyList(readingList, "weight")
                val bloodPressureList = if (!fragment.measurementTypeFilter.isNullOrBlank() && fragment.measurementTypeFilter != "blood_pressure") emptyList() else fragment.returnReadingListOrEmptyList(readingList, "blood_pressure")
                val bloodGlucoseList = if (!fragment.measurementTypeFilter.isNullOrBlank() && fragment.measurementTypeFilter != "blood_glucose") emptyList() else fragment.returnReadingListOrEmptyList(readingList, "blood_glucose")
                val spO2List = if (!fragment.measurementTypeFilter.isNullOrBlank() && fragment.measurementTypeFilter != "oxygen_saturation") emptyList() else fragment.returnReadingListOrEmptyList(readingList, "oxygen_saturation")

                // The date bounds are reset to the span of all programs only when no filter is
                // set. With a filter, the previous minStartDate and minEndDate stay as they were.
                if(fragment.measurementTypeFilter.isNullOrBlank()) {
                    fragment.minStartDate = fragment.getFirstReadingDateOfAllPrograms()
                    fragment.minEndDate = fragment.getMostRecentReadingDateOfAllPrograms()
                }

                // Recombines them into one list, sorted in descending order
                val listOfReadingLists: List<Any> = weightList + bloodPressureList + bloodGlucoseList + spO2List

                // Sorting after the merge interleaves readings of different types by date instead
                // of keeping them grouped by type.
                val sortedList = listOfReadingLists.sortedWith(ReadingDateDescendingComparator())
                fragment.historicalRVAdapter.setList(sortedList)
            }
            else -> {

            }
        }
    }
}
