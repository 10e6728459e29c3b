/*
 * Opens the note detail screen for an oxygen saturation reading when tapped.
 * RPMUtilFunctions.latestSpO2Reading picks it from the list passed in at construction. The reading
 * and the SP02 type name go into the arguments of a new DetailsNoteFragment, which replaces the
 * summary view with a back stack entry.
 */
package app.adapter.click

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.adapter.SummaryAdapter
import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType
import org.kp.consumer.remotepatientmonitoring.fragment.DetailsNoteFragment
import org.kp.consumer.remotepatientmonitoring.util.RPMUtilFunctions

internal class SpO2NoteClickListener(
    private val adapter: SummaryAdapter,
    private val readings: List<*>
) : View.OnClickListener {

    /**
     * Passes information to the detailed note fragment
     */
    override fun onClick(view: View?) {
        val detailsNoteFragment = DetailsNoteFragment()
        val bundle = Bundle()
        // The element type of the List<*> is not checked here; the selection, and what happens
        // with an empty list, belong to latestSpO2Reading.
        bundle.putSerializable("notes_fragment", RPMUtilFunctions.latestSpO2Reading(readings))
        bundle.putString(
            "KEY_MEASUREMENT_TYPE",
            ProgramMeasurementType.SP02.typeName
        )
        // The cast requires a FragmentActivity context on the adapter; any other context makes the
        // click throw ClassCastException.
        detailsNoteFragment.arguments = bundle
        (adapter.context as FragmentActivity).supportFragmentManager.beginTransaction()
            .replace(R.id.summary_view, detailsNoteFragment).addToBackStack(null)
            .commit()
    }
}
