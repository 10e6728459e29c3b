package app.rpm.data

import android.app.DatePickerDialog
import android.widget.DatePicker
import android.widget.TextView
import java.util.GregorianCalendar
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.fragment.FilterFragment
import org.kp.consumer.remotepatientmonitoring.util.RPMUtilFunctions
import org.kp.consumer.remotepatientmonitoring.util.preference.PreferenceHelper

/**
 * Reacts to the start-date picker, storing the chosen day and pushing the end date forward when it
 * would fall before the start. The constructor's date arguments are not read.
 */
class FilterMinDateListener(
    val fragment: FilterFragment,
    year: Int,
    month: Int,
    day: Int
) : DatePickerDialog.OnDateSetListener {


    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {

        // Display date on UI and use it to calculate min date in milliseconds
        var date = RPMUtilFunctions.getDateLanguageFormat(
            monthOfYear, dayOfMonth,
            year
        )
        fragment.requireView().findViewById<TextView>(R.id.select_date_result).text = date

        // Zero-based month, with the time at midnight in the default zone, matching the values
        // FilterMaxDateListener stores.
        val calendar = GregorianCalendar(year, monthOfYear, dayOfMonth)

        // Only KEY_MIN_DATE is written here. KEY_MIN_START_DATE is set only by the end-date
        // listener.
        PreferenceHelper.set(fragment.preferences, "KEY_MIN_DATE", calendar.timeInMillis)

        // Set this as the min date param in milliseconds
        fragment.startDate = calendar.timeInMillis

        fragment.requireView().findViewById<TextView>(R.id.start_date_text_view).contentDescription =
            fragment.getString(R.string.start_date) + fragment.requireView().findViewById<TextView>(R.id.select_date_result).text

        // If the new min_date is later than the previously chosen max date, move the max date to the min date
        if (fragment.startDate > fragment.endDate) {
            // The end date becomes the new start day, and both max-date keys get that same
            // midnight value.
            fragment.endDate = fragment.startDate

            fragment.requireView().findViewById<TextView>(R.id.end_date_text_result).text = date

            PreferenceHelper.set(fragment.preferences, "KEY_MAX_DATE", calendar.timeInMillis)

            PreferenceHelper.set(fragment.preferences, "KEY_MAX_DATE_START_OF_DAY",
                calendar.timeInMillis)

            fragment.requireView().findViewById<TextView>(R.id.end_date_text_view).contentDescription =
                fragment.getString(R.string.end_date) + fragment.requireView().findViewById<TextView>(R.id.end_date_text_result).text

        }
    }

}
