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
 * Reacts to the end-date picker, storing the chosen day and keeping the start date no later than
 * it. The constructor's year, month and day are not read here.
 */
class FilterMaxDateListener(
    val fragment: FilterFragment,
    year: Int,
    month: Int,
    day: Int
) : DatePickerDialog.OnDateSetListener {

    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {

        // Display date on UI and use it to calculate max date in milliseconds
        var date = RPMUtilFunctions.getDateLanguageFormat(
            monthOfYear, dayOfMonth,
            year
        )
        fragment.requireView().findViewById<TextView>(R.id.end_date_text_result).text =
            RPMUtilFunctions.getDateLanguageFormat(
                monthOfYear, dayOfMonth,
                year
            )

        // Month is zero-based, as DatePickerDialog reports it, and the time fields are left at
        // zero, so this is midnight of the chosen day in the default time zone.
        val calendar = GregorianCalendar(year, monthOfYear, dayOfMonth)

        PreferenceHelper.set(fragment.preferences, "KEY_MAX_DATE", calendar.timeInMillis)
        // Set this as the max date param in milliseconds
        fragment.endDate = calendar.timeInMillis

        // Both max-date keys get the same start-of-day value.
        PreferenceHelper.set(
            fragment.preferences, "KEY_MAX_DATE_START_OF_DAY",
            calendar.timeInMillis
        )

        // Read back from the result view after it is set above, so the spoken label matches the
        // shown text.
        fragment.requireView().findViewById<TextView>(R.id.end_date_text_view).contentDescription =
            fragment.getString(R.string.end_date) + fragment.requireView().findViewById<TextView>(R.id.end_date_text_result).text

        // If the min_date is later than the newly chosen max date, move the min date to the max date
        if (fragment.startDate > fragment.endDate) {
            // Equal values make the filter a single day. The start preferences below get the same
            // midnight value.
            fragment.startDate = fragment.endDate
            // Display the same date as the start date
            fragment.requireView().findViewById<TextView>(R.id.select_date_result).text = date

            // Both min-date keys are set, mirroring what FilterMinDateListener writes for a start
            // date.
            PreferenceHelper.set(fragment.preferences, "KEY_MIN_DATE", calendar.timeInMillis)

            PreferenceHelper.set(fragment.preferences, "KEY_MIN_START_DATE", calendar.timeInMillis)

            fragment.requireView().findViewById<TextView>(R.id.start_date_text_view).contentDescription =
                fragment.getString(R.string.start_date) + fragment.requireView().findViewById<TextView>(R.id.select_date_result).text
        }
    }
}
