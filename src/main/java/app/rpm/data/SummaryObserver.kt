/*
 * Refreshes the summary screen each time the measurement list changes. It stores the fragment's
 * current program in RPMState, or an empty Program when that is null. It then fills the summary
 * RecyclerView with only the measurements that have entries, sorted by
 * WeightPriorityMeasurementComparator. Next it updates the host activity's slide menu and toolbar
 * title, and finally it makes the summary UI group visible.
 */
package app.rpm.data

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.activity.WelcomeToProgramActivity
import org.kp.consumer.remotepatientmonitoring.adapter.SummaryAdapter
import org.kp.consumer.remotepatientmonitoring.entity.Measurement
import org.kp.consumer.remotepatientmonitoring.entity.Program
import org.kp.consumer.remotepatientmonitoring.fragment.SummaryFragment
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.WeightPriorityMeasurementComparator
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState

class SummaryObserver<T>(val fragment: SummaryFragment): Observer<T> {
    override fun onChanged(measurements: T) {
        // This is an unchecked cast: the value must be a List, and its elements are only checked
        // when they are used.
        val data = measurements as List<Measurement>

        // Simply store the current program
        RPMState.setCurrentProgram(fragment.currentProgram ?: Program())

        // populate summary list
        fragment.requireView().findViewById<RecyclerView>(R.id.summary_rv).apply {

                //set layout manager
                layoutManager = LinearLayoutManager(context)

                // pass in data for list items
                adapter = SummaryAdapter(
                    data.filter { it.entries.isNotEmpty() }
                        .sortedWith(WeightPriorityMeasurementComparator)
                    , context, fragment.activity)
        }
        // This block works only when the host is a WelcomeToProgramActivity. Any exception,
        // including a failed cast, is logged and skipped, so the summary group below is still
        // shown.
        try {

            (fragment.activity as WelcomeToProgramActivity).initSlideMenuWithUserAndProgram()
            (fragment.activity as WelcomeToProgramActivity).findViewById<TextView>(R.id.program_toolbar_title).text = RPMState.currentProgramName
        } catch (e: Exception) {
            KPLog.d(fragment.TAG, "populateSummary -> Casting Issues: ${e.localizedMessage}")
        }
        fragment.requireView().findViewById<Group>(R.id.summary_ui_group).visibility = View.VISIBLE
    }
}
