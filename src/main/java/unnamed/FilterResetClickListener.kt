/*
 * Handles the filter screen's buttons by casting the stored instance to FilterFragment, picking a
 * path from an action code fixed at construction. The reset path reselects meals, measurements and
 * ranges on the fragment, refreshes its start and end date displays, writes empty strings to the
 * three text filter keys and 0L to the three date keys through PreferenceHelper. The close path
 * pops the host activity's fragment back stack, and any other code throws NullPointerException.
 */
package unnamed

import android.view.View

import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType
import org.kp.consumer.remotepatientmonitoring.fragment.FilterFragment
import org.kp.consumer.remotepatientmonitoring.util.preference.PreferenceHelper
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState

// action 0 resets every filter to its default, action 1 closes the filter screen
class FilterResetClickListener (val action: Int, val fragmentInstance: Any) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (action) {
            0 -> {
                val filterFragment = fragmentInstance as FilterFragment
                // selectAllMeals runs once per current type whose name equals the diabetes type
                // name, so with no match meals are left as they are.
                filterFragment.currentProgramMeasurementTypes.forEach {
                    if (it.name == ProgramMeasurementType.DIABETES.typeName) {
                        filterFragment.selectAllMeals()
                    }
                }
                val programType = RPMState.programType
                // Measurements are reselected only when a program type is set and its ordinal is
                // 3; a null program type skips this step.
                if (programType != null && programType.ordinal == 3) {
                    filterFragment.selectAllMeasurements()
                }
                // Ranges are reselected on every reset, whatever the program type.
                filterFragment.selectAllRanges()
                PreferenceHelper[filterFragment.preferences, "KEY_MEAL_TAG"] = ""
                PreferenceHelper[filterFragment.preferences, "KEY_MEASUREMENT_TYPE"] = ""
                PreferenceHelper[filterFragment.preferences, "KEY_READING_RANGE"] = ""
                filterFragment.showStartDateResult()
                filterFragment.showEndDateResult()
                PreferenceHelper[filterFragment.preferences, "KEY_MAX_DATE"] = 0L
                PreferenceHelper[filterFragment.preferences, "KEY_MIN_DATE"] = 0L
                PreferenceHelper[filterFragment.preferences, "KEY_MAX_DATE_START_OF_DAY"] = 0L
            }
            // If the fragment has no activity, the ?. chain stops and the click does nothing.
            1 -> {
                (fragmentInstance as FilterFragment).activity
                    ?.supportFragmentManager
                    ?.popBackStack()
            }
            else -> throw NullPointerException()
        }
    }
}
