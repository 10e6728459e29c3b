/*
 * Routes taps from the filter screen to a FilterFragment, with an integer kind naming the control.
 * Kind 0 applies the filter: it records an analytics event naming the current program, writes the
 * chosen range, meal tag and measurement type to the fragment's preferences, then leaves the
 * screen. Kinds 1 to 4 pick the measurement or range options. Kinds 5 and 6 open the start-date
 * calendar, and 7 and 8 open the end-date calendar.
 */
package org.kp.consumer.remotepatientmonitoring.fragment

import android.content.Context
import android.view.View

import androidx.fragment.app.FragmentActivity

import org.kp.analytics.core.KPAnalytics
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.util.preference.PreferenceHelper
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState

// kind selects which filter control was clicked
class FilterClickListener(private val kind: Int, target: Any) : View.OnClickListener {
    private val target: Any

    init {
        this.target = target
    }

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val fragment: FilterFragment = target as FilterFragment

                KPAnalytics.recordEvent(fragment.getString(R.string.analytics_dashboard_history_filtered,
                    RPMState.currentProgramName))
                // All three choices are written before the back stack is popped, so they are saved
                // even when no activity is reachable.
                PreferenceHelper[fragment.preferences, "KEY_READING_RANGE"] =
                    fragment.rangeSelected
                PreferenceHelper[fragment.preferences, "KEY_MEAL_TAG"] =
                    fragment.mealTagDiabetes
                PreferenceHelper[fragment.preferences, "KEY_MEASUREMENT_TYPE"] =
                    fragment.measurementTypeSelected
                val activity: FragmentActivity?
                val context: Context? = fragment.getContext()
                // getContext is null once the fragment is detached; the preferences stay written
                // but no screen is popped.
                if (context is FragmentActivity) {
                    activity = context
                } else {
                    activity = null
                }
                if (activity != null) {
                    // popBackStackImmediate runs the pop synchronously instead of scheduling it.
                    activity.getSupportFragmentManager()?.popBackStackImmediate()
                }
            }
            1 -> (target as FilterFragment).selectAllMeasurements()
            2 -> (target as FilterFragment).selectAllRanges()
            3 -> (target as FilterFragment).selectNormalRange()
            4 -> (target as FilterFragment).selectOutOfRange()
            5, 6 -> (target as FilterFragment).startDateCalenderView()
            7, 8 -> (target as FilterFragment).endDateCalenderView()
            else -> throw NullPointerException()
        }
    }
}
