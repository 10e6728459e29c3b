/*
 * Opens the note detail screen for one diabetes entry when its view is tapped. The click copies
 * the entry's fields into a serializable DiabetesReading and stores it in a Bundle with the
 * diabetes measurement type name. That Bundle becomes the arguments of a new DetailsNoteFragment,
 * which replaces the summary container through the adapter's activity.
 */
package app.adapter.click

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.adapter.SummaryAdapter
import org.kp.consumer.remotepatientmonitoring.entity.Entry
import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType
import org.kp.consumer.remotepatientmonitoring.fragment.DetailsNoteFragment
import org.kp.consumer.remotepatientmonitoring.model.DiabetesReading

internal class DiabetesNoteClickListener(
    private val adapter: SummaryAdapter,
    private val entry: Entry
) : View.OnClickListener {

    /**
     * Passes information to the detailed note fragment
     */
    override fun onClick(view: View?) {
        // Each click builds a fresh fragment and Bundle from the Entry captured when the listener
        // was created, so later edits to that object show up on the next tap.
        val detailsNoteFragment = DetailsNoteFragment()
        val bundle = Bundle()
        bundle.putSerializable(
            "notes_fragment", DiabetesReading(
                id = entry.id,
                time = entry.time,
                user_notes = entry.user_notes,
                value = entry.value,
                reading_interpretation = entry.reading_interpretation,
                metric_type = entry.metric_type
            )
        )
        bundle.putString(
            "KEY_MEASUREMENT_TYPE",
            ProgramMeasurementType.DIABETES.typeName
        )
        // The arguments are attached before the transaction commits. addToBackStack(null) lets
        // Back return to the summary. The cast throws ClassCastException if the adapter's context
        // is not a FragmentActivity.
        detailsNoteFragment.arguments = bundle
        (adapter.context as FragmentActivity).supportFragmentManager.beginTransaction()
            .replace(R.id.summary_view, detailsNoteFragment).addToBackStack(null)
            .commit()
    }
}
